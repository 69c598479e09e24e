// Stands in for LVAudioPlayer, the effects vendor's decoder player, which is not to be had. It
// plays through android.media.MediaPlayer and offers only the members AudioEffectsPlayer calls;
// the effects object is kept but no sound goes through it.
package com.ralvelor.britetix.music.service;

import android.media.MediaPlayer;

import java.io.IOException;

public class LVAudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private MediaPlayer mPlayer;
	private AudioEffects mAudioEffects;
	private OnLVAudioPlayerCompletionListener mOnCompletionListener;
	private OnLVAudioPlayerErrorListener mOnErrorListener;

	public LVAudioPlayer() {
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
	}

	/**
	 * The caller's package is not needed by this stand-in.
	 */
	public LVAudioPlayer(Package app) {
		this();
	}

	public interface OnLVAudioPlayerCompletionListener {
		void onLVAudioPlayerCompletion();
	}

	public interface OnLVAudioPlayerErrorListener {
		void onLVAudioPlayerError(int errCode);
	}

	public void setOnLVAudioPlayerCompletionListener(OnLVAudioPlayerCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void setOnLVAudioPlayerErrorListener(OnLVAudioPlayerErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setAudioEffectsObject(AudioEffects ae) {
		mAudioEffects = ae;
	}

	/**
	 * Prepares as well, so the player is ready to start when this returns.
	 */
	public void setDataSource(String path) throws IOException {
		mPlayer.setDataSource(path);
		mPlayer.prepare();
	}

	public void start() {
		mPlayer.start();
	}

	public void pause() {
		mPlayer.pause();
	}

	public void stop() {
		mPlayer.stop();
	}

	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}

	/**
	 * In milliseconds.
	 */
	public void seekTo(int ms) {
		mPlayer.seekTo(ms);
	}

	/**
	 * In milliseconds.
	 */
	public int getCurrentPosition() {
		return mPlayer.getCurrentPosition();
	}

	public void release() {
		mPlayer.release();
	}

	public void reset() {
		mPlayer.reset();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mOnCompletionListener.onLVAudioPlayerCompletion();
	}

	/**
	 * Passes MediaPlayer's error code on; returning true keeps MediaPlayer from also reporting
	 * completion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mOnErrorListener.onLVAudioPlayerError(what);
		return true;
	}
}
