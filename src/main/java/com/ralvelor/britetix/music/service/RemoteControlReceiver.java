/*
 * Handles media-button broadcasts and forwards them to MediaPlayerService. On key-down only,
 * play/pause-type keys toggle playback and next/previous keys skip tracks. Each press acts only
 * when the service is already bound and reports audio focus; it then aborts the broadcast.
 */
package com.ralvelor.britetix.music.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

import com.ralvelor.britetix.music.activities.MainActivity;

public class RemoteControlReceiver extends BroadcastReceiver {

	private static final String TAG = "RemoteControlReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions are ignored, and each key code outside the two groups below is too.
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

			Log.d(TAG, "Detected event: " + event);

			if (KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode() 
					|| KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode()
					|| KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode()
					|| KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode()
					) {
				// Only check ACTION_DOWN
				if (event.getAction() == KeyEvent.ACTION_DOWN) {

					Intent i = new Intent(context, MediaPlayerService.class);
					// peekService does not start the service; a null binder means it is not
					// already bound, and the press is left unhandled.
					IBinder binder = peekService(context, i);

					// check if service has focus
					MediaPlayerService.LocalBinder b = (MediaPlayerService.LocalBinder) binder;
					if (b != null) {
						MediaPlayerService service = b.getService();
						// Without focus, nothing is done and the broadcast continues to other
						// receivers.
						if (service.hasFocus()) {
							service.togglePlayPause();
							// Aborting the ordered broadcast keeps this press from lower-priority receivers;
							// without the service or its focus, it goes on to them.
							abortBroadcast();
						}						
					} 
				}
			} else if (KeyEvent.KEYCODE_MEDIA_NEXT == event.getKeyCode() 
					|| KeyEvent.KEYCODE_MEDIA_PREVIOUS == event.getKeyCode()) {
				// Only check ACTION_DOWN
				if (event.getAction() == KeyEvent.ACTION_DOWN) {

					Intent i = new Intent(context, MediaPlayerService.class);
					IBinder binder = peekService(context, i);

					// check if service has focus
					MediaPlayerService.LocalBinder b = (MediaPlayerService.LocalBinder) binder;
					if (b != null) {
						MediaPlayerService service = b.getService();
						if (service.hasFocus()) {
							// After the skip, the service sends a track-update message followed by
							// the matching next or previous message.
							if (KeyEvent.KEYCODE_MEDIA_NEXT == event.getKeyCode()) {
								service.playNext();
								service.sendUpdateTrackMessage();
								service.sendNextMessage();
								} else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == event.getKeyCode()) {
								service.playPrevious();
								service.sendUpdateTrackMessage();
								service.sendPrevMessage();
								}
							abortBroadcast();
						}
					}
				}
			}
		}
	}

	private void launchApp(Context context) {
		Intent newLaunch = new Intent(context, MainActivity.class);
		newLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(newLaunch);
	}
}
