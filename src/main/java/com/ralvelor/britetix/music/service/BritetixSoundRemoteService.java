/*
 * Lets other apps control the music player through a Messenger-based bound service. Clients bind,
 * register with a Base64 passcode, then send request codes in Message.what and receive a reply
 * Message on their replyTo. The inner handler checks a resource flag, then either registers the
 * client or dispatches the request; when MediaPlayerService's static reference is null, it first
 * starts and binds that service. Nearly every request also needs the voucher flag in the default
 * SharedPreferences. Replies share one shape: what carries a result or error code, arg1 is 1 for
 * success, 2 for error or 3 for unknown, and extras travel in a Bundle. Static publish methods
 * push status and list changes to every registered Messenger, and a headset receiver keeps the
 * plugged flag that status reports read.
 */
package com.ralvelor.britetix.music.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.britetix.sound.R;
import com.ralvelor.britetix.music.Constants;
import com.ralvelor.britetix.music.ServiceConstants;
import com.ralvelor.britetix.music.activities.MainActivity;
import com.ralvelor.britetix.music.db.DatabaseAdapter;
import com.ralvelor.britetix.music.model.Playlist;
import com.ralvelor.britetix.music.model.PlaylistProxy;
import com.ralvelor.britetix.music.model.StreamBookmark;
import com.ralvelor.britetix.music.model.Track;
import com.ralvelor.britetix.music.model.TrackProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A bound service whose binder is a Messenger. It holds the music library, the headset flag and
 * the latest connection to MediaPlayerService, and the inner request handler reads and replaces
 * these.
 */
public class BritetixSoundRemoteService extends Service {

	private static final String TAG = BritetixSoundRemoteService.class.getName();

    /**
     * Created in onCreate from the application context. The library-query methods check it for
     * null first, while getAppStatus uses it without a check.
     */
    private MusicLibrary mMusicLibrary = null;

	/**
	 * Registration decodes the client's Base64 passcode and compares the resulting text to this
	 * value, ignoring case. A mismatch gets an error reply and the client is not added.
	 */
	private static final String AUTH_PASSCODE = "YOUR_AUTH_PASSCODE";

    /**
     * The handler is built during field initialisation, when the platform constructs the service
     * on the main thread, so requests are handled one at a time on that thread's looper.
     */
    final Messenger mMessenger = new Messenger(new IncomingMessageHandler());

    /**
     * Written only by the headset receiver and read by getAppStatus. It starts false, so status
     * reports no headset until a plug broadcast arrives with a non-zero state.
     */
    private boolean mIsHeadsetPlugged = false;

    /**
     * The most recent connection to MediaPlayerService, created when a request arrives while the
     * player is not running. Unregister, exit and onDestroy unbind it and set it to null; an older
     * connection that a newer one replaced unbinds itself in its own callback.
     */
    private ServiceConnection mServiceConn = null;

	@Override
    public IBinder onBind(Intent intent) {
        return mMessenger != null ?  mMessenger.getBinder() : null;
    }

    @Override
    public int onStartCommand(Intent intent,int flags, int startId) {
        mIsServiceStarted = true;
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startid) {
        Log.d(TAG, "--- onStart ----");
        mIsServiceStarted = true;
    }

	 @Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "-------- onCreate ------");
        mIsServiceStarted = true;
        mMusicLibrary = new MusicLibrary(getApplicationContext());
        getApplicationContext().registerReceiver(mAudioJackReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "--------- onDestroy -------");
        try {
            try {
                if(mAudioJackReceiver != null) {
                    getApplicationContext().unregisterReceiver(mAudioJackReceiver);
                }
                mAudioJackReceiver = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Clearing the registered Messengers stops the static publish methods from sending to
            // clients of a service that is going away.
            ClientMessengerFactory.getInstance().clear();
            if(mServiceConn != null) {
                unbindService(mServiceConn);
            }
            mServiceConn = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
		super.onDestroy();
	}

    /**
     * Receives client requests on the service's Messenger. Registration is handled on its own;
     * every other code goes through handleMessagesAptly, either at once or after
     * MediaPlayerService has been started and bound.
     */
    class IncomingMessageHandler extends Handler {
    	
        @Override
        public void handleMessage(final Message msg) {
            try {
                // A boolean resource gates the whole interface. When it is false, every request,
                // registration included, is dropped with only a log line and no reply to the
                // client.
                boolean isServiceEnabled = getResources().getBoolean(R.bool.britetix_sound_remote_service_enabled);
                if(!isServiceEnabled) {
                    Log.d(TAG, "------- Britetix Remote Service will not take requests as config bool is false --------");
                } else {
                    if(msg.what == ServiceConstants.MESSAGE_TYPE_REGISTER_CLIENT) {
                        registerClient(msg);
                    } else {
                        // A copy: the looper recycles msg once this method returns, before the connection.
                        final Message clientMessage = Message.obtain(msg);
                        // A null static reference is treated as the player service not running.
                        // The request then waits for the bind callback instead of being answered
                        // during this call.
                        MediaPlayerService mediaPlayerService = MediaPlayerService.getReference();
                        if (mediaPlayerService == null) {
                            // Each waiting request has its own connection, so none is lost to another.
                            mServiceConn = new ServiceConnection() {

                                // Runs on the main thread after bindService completes. The copied
                                // request is answered here, so the client's reply arrives only
                                // once the player service exists and its reference can be read.
                                public void onServiceConnected(ComponentName name, IBinder service) {
                                    // A connection that a later request replaced is let go once its
                                    // own request is answered.
                                    boolean replaced = mServiceConn != this;
                                    try {
                                        handleMessagesAptly(clientMessage);
                                    } catch (RemoteException re) {
                                        re.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (replaced) {
                                        unbindService(this);
                                    }
                                }

                                public void onServiceDisconnected(ComponentName name) {

                                }
                            };
                            // Calling startService before bindService means the player stays
                            // started after this connection is unbound, while BIND_AUTO_CREATE
                            // creates it if needed. The request is answered in onServiceConnected,
                            // not here.
                            Intent serviceIntent = new Intent(getApplicationContext(), MediaPlayerService.class);
                            startService(serviceIntent);
                            bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
                        } else {
                            // The player is already up, so the original message is answered
                            // synchronously while it is still valid, and no copy is needed.
                            handleMessagesAptly(msg);
                        }
                    }
                }
            } catch (RemoteException e) {
            	// A RemoteException here means the client's reply Messenger is gone. It is logged,
            	// and the request ends without an answer.
            	e.printStackTrace();
                Log.d(TAG, e.toString());
			} catch (Exception e) {
                // Any other exception, such as a request sent without replyTo, is printed and the
                // client gets no reply.
                e.printStackTrace();
            }
        }

        /**
         * Maps each request code to one builder method and sends the Message it returns to
         * replyTo. Most builders catch their own exceptions and return an error Message instead,
         * so a client normally gets a reply even when the work fails. Codes not listed here get a
         * generic error whose what is the generic error result.
         */
        private void handleMessagesAptly(Message msg) throws RemoteException {
            switch (msg.what) {
                case ServiceConstants.MESSAGE_TYPE_UNREGISTER_CLIENT:
                    Log.d(TAG, "------------ MESSAGE_UNREGISTER_CLIENT ---------");
                    // The client is removed before the confirmation is sent, so the confirmation
                    // is the last message it gets from this service. The player is stopped only
                    // when MainActivity's running flag is false, which leaves playback alone while
                    // that flag is set.
                    ClientMessengerFactory.getInstance().remove(msg.replyTo);
                    msg.replyTo.send(getUnregisteredSuccessfullyMessage());
                    if(mServiceConn != null) {
                        unbindService(mServiceConn);
                    }
                    mServiceConn = null;
                    if(!MainActivity.mIsAppRunning) {
                        Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);
                        stopService(intent);
                    }
                    break;
                case ServiceConstants.MESSAGE_TYPE_GET_STATUS:
                    // The app status travels in arg2 of the reply, not in a bundle.
                    msg.replyTo.send(getAppStatusMessage());
                    break;
                case ServiceConstants.MESSAGE_TYPE_SELECT_PLAYLIST:
                    msg.replyTo.send(playPlaylist(msg));
                    break;
                case ServiceConstants.MESSAGE_TYPE_SELECT_SONG_BY_ID:
                    msg.replyTo.send(playSong(msg));
                    break;
                case ServiceConstants.MESSAGE_TYPE_PLAY_RESUME_CURRENT_SONG:
                    msg.replyTo.send(playOrResumeCurrentSong());
                    break;
                case ServiceConstants.MESSAGE_TYPE_STOP_PLAYBACK:
                    msg.replyTo.send(stopPlayback());
                  break;
                case ServiceConstants.MESSAGE_TYPE_PAUSE_CURRENT_SONG:
                    msg.replyTo.send(pauseCurrentPlayingSong());
                    break;
                case ServiceConstants.MESSAGE_TYPE_PLAY_NEXT_TRACK:
                    msg.replyTo.send(playNextTrack());
                    break;
                case ServiceConstants.MESSAGE_TYPE_PLAY_PREVIOUS_TRACK:
                    msg.replyTo.send(playPreviousTrack());
                  break;
                case ServiceConstants.MESSAGE_TYPE_GET_PLAYER_SEEK_POSITION:
                    msg.replyTo.send(getCurrentSeekPosition());
                  break;
                case ServiceConstants.MESSAGE_TYPE_SET_PLAYER_SEEK_POSITION:
                    msg.replyTo.send(setCurrentSeekPosition(msg));
                  break;
                case ServiceConstants.MESSAGE_TYPE_GET_CURRENT_SONG_ID:
                    msg.replyTo.send(getCurrentSongId());
                  break;
                case ServiceConstants.MESSAGE_TYPE_GET_CURRENT_PLAYLISTID:
                    msg.replyTo.send(getCurrentPlaylistId());
                  break;
                case ServiceConstants.MESSAGE_TYPE_SEARCH:
                    msg.replyTo.send(getPlaylistsOrSongsBySearch(msg));
                  break;
                case ServiceConstants.MESSAGE_TYPE_GET_PLAYLISTS:
                    msg.replyTo.send(getAllPlaylists());
                  break;
                case ServiceConstants.MESSAGE_TYPE_DOLBY_ON_OFF:
                    msg.replyTo.send(setDolbyEffects(msg));
                  break;
                case ServiceConstants.MESSAGE_TYPE_APP_INFO:
                    msg.replyTo.send(getAppInfo());
                  break;
                case ServiceConstants.MESSAGE_TYPE_REPEAT_ON_OFF:
                    msg.replyTo.send(setLoopFlag(msg));
                  break;
                case ServiceConstants.MESSAGE_TYPE_SHUFFLE_ON_OFF:
                    msg.replyTo.send(setShuffle(msg));
                  break;
                case ServiceConstants.MESSAGE_TYPE_CHECK_SHUFFLE_STATUS:
                    msg.replyTo.send(getShuffleStatus());
                  break;
                case ServiceConstants.MESSAGE_TYPE_CHECK_REPEAT_STATUS:
                    msg.replyTo.send(getRepeatStatus());
                  break;
                case ServiceConstants.MESSAGE_TYPE_EXIT_APP: {
                    Log.d(TAG, "------------ MESSAGE_TYPE_EXIT_APP ---------");
                    // Exit first answers like unregister, then always stops the player: through
                    // stopSelf on the live instance, or through stopService when no reference
                    // exists. It ends with an in-process event_exit_app broadcast.
                    ClientMessengerFactory.getInstance().remove(msg.replyTo);
                    msg.replyTo.send(getUnregisteredSuccessfullyMessage());
                    if(mServiceConn != null) {
                        unbindService(mServiceConn);
                    }
                    mServiceConn = null;
                    MediaPlayerService mediaPlayerService = MediaPlayerService.getReference();
                    if(mediaPlayerService != null) {
                        mediaPlayerService.stopSelf();
                    } else {
                        Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);
                        stopService(intent);
                    }
                    Intent intent = new Intent();
                    intent.setAction("event_exit_app");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    break;
                }

                default:
                    // Unknown request codes still get a reply, carrying the generic error code and
                    // a description of the bad request code.
                    msg.replyTo.send(getErrorMessage(ServiceConstants.RESULT_GENERIC_ERROR,
                                "Request is Invalid. Please check the request code(message.what) sent."));
                break;
            }
        }

        /**
         * Reports the stored loop_mode integer exactly as setLoopFlag wrote it: 2 when looping
         * all, 0 when off, and 0 if it was never set. Neither the voucher nor the player service
         * is needed.
         */
        private Message getRepeatStatus() {
            int retValue = PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext()).getInt("loop_mode", 0);
            Message message = getMessageFromResult(ServiceConstants.MESSAGE_TYPE_CHECK_REPEAT_STATUS);
            Bundle data = new Bundle();
            data.putInt("com.ralvelor.britetix.music.EXTRA_REPEAT_STATUS", retValue);
            message.setData(data);
            return message;
        }

        /**
         * Reports the stored shuffle_mode integer: 1 after shuffle was turned on through
         * setShuffle, otherwise 0, including when it was never set. There is no voucher or player
         * check.
         */
        private Message getShuffleStatus() {
            int retValue = PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext()).getInt("shuffle_mode", 0);
            Message message = getMessageFromResult(ServiceConstants.MESSAGE_TYPE_CHECK_SHUFFLE_STATUS);
            Bundle data = new Bundle();
            data.putInt("com.ralvelor.britetix.music.EXTRA_SHUFFLE_STATUS", retValue);
            message.setData(data);
            return message;
        }

        /**
         * Applies the loop setting to the player, stores it and broadcasts it in-process. The
         * checks run in order (null message, voucher, player, bundle), and each failure has its
         * own error reply. A missing boolean counts as on, so a bundle without the key sets
         * looping to all.
         */
        private Message setLoopFlag(Message message) {
            Message result;
            try {
                if(message == null) {
                    result = getUnknownStatusMessage(ServiceConstants.MESSAGE_TYPE_REPEAT_ON_OFF);
                } else {
                    boolean isActivated = isVoucherEntered();
                    if(!isActivated) {
                        Log.d(TAG, "------ App not yet Activated -----");
                        result =  getErrorMessage(46, "Britetix Sound Application has " +
                                "not yet been validated using a Voucher code");
                    } else {
                        MediaPlayerService mediaPlayerService = MediaPlayerService.getReference();
                        if(mediaPlayerService == null) {
                            result = getErrorMessage(ServiceConstants.MESSAGE_TYPE_REPEAT_ON_OFF, "Media Player Service is not Available");
                        } else {
                            Bundle data = message.getData();
                            if(data != null) {
                                boolean isLoopModeOn = data.getBoolean("com.ralvelor.britetix.music.EXTRA_REPEAT_ON_OFF", true);
                                Log.d(TAG, "-------- Loop Mode: " + isLoopModeOn);
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                Intent intent;
                                if(isLoopModeOn) {
                                    mediaPlayerService.setLoopMode(Constants.LoopMode.ALL, false);
                                    // commit writes synchronously, so a repeat-status query
                                    // handled right after this sees the new value.
                                    prefs.edit().putInt("loop_mode", 2).commit();
                                    intent = new Intent("EVENT_LOOP_ALL");
                                } else {
                                    mediaPlayerService.setLoopMode(Constants.LoopMode.OFF, false);
                                    prefs.edit().putInt("loop_mode", 0).commit();
                                    intent = new Intent("EVENT_LOOP_OFF");
                                }
                                // The event goes through LocalBroadcastManager, so only receivers
                                // inside this process see it.
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                result = getMessageFromResult(ServiceConstants.MESSAGE_TYPE_REPEAT_ON_OFF);
                            } else {
                                result = getErrorMessage(ServiceConstants.MESSAGE_TYPE_REPEAT_ON_OFF, "The message object passed" +
                                        " does not contain any Bundle Data");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
                result =  getErrorMessage(ServiceConstants.MESSAGE_TYPE_REPEAT_ON_OFF, e.toString());
            }
            return result;
        }

        /**
         * Shuffles or unshuffles the player's current tracks and stores the choice. The stored
         * shuffle_mode is read back by getShuffleStatus and by playPlaylist, which shuffles a
         * newly chosen playlist when the value is 1. As with looping, a bundle without the key
         * means on.
         */
        private Message setShuffle(Message message) {
            Message result;
            try {
                if(message == null) {
                    result = getUnknownStatusMessage(ServiceConstants.MESSAGE_TYPE_SHUFFLE_ON_OFF);
                } else {
                    boolean isActivated = isVoucherEntered();
                    if(!isActivated) {
                        Log.d(TAG, "------ App not yet Activated -----");
                        result =  getErrorMessage(44, "Britetix Sound Application has " +
                                "not yet been validated using a Voucher code");
                    } else {
                        MediaPlayerService mediaPlayerService = MediaPlayerService.getReference();
                        if(mediaPlayerService == null) {
                            result = getErrorMessage(ServiceConstants.MESSAGE_TYPE_SHUFFLE_ON_OFF, "Media Player Service is not Available");
                        } else {
                            Bundle data = message.getData();
                            if(data != null) {
                                boolean isShuffleOn = data.getBoolean("com.ralvelor.britetix.music.EXTRA_SHUFFLE_ON_OFF", true);
                                Log.d(TAG, "-------- Shuffle Mode: " + isShuffleOn);
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                if(isShuffleOn) {
                                    mediaPlayerService.shufflePlaylistTracks();
                                    prefs.edit().putInt("shuffle_mode", 1).commit();
                                } else {
                                    mediaPlayerService.unshufflePlaylistTracks();
                                    prefs.edit().putInt("shuffle_mode", 0).commit();
                                }
                                result = getMessageFromResult(ServiceConstants.MESSAGE_TYPE_SHUFFLE_ON_OFF);
                            } else {
                                result = getErrorMessage(ServiceConstants.MESSAGE_TYPE_SHUFFLE_ON_OFF, "The message object passed" +
                                        " does not contain any Bundle Data");
                            }
                        }
      		    	}
            	}
            } catch (Exception e) {
                Log.d(TAG, e.toString());
                result =  getErrorMessage(ServiceConstants.MESSAGE_TYPE_SHUFFLE_ON_OFF, e.toString());
            }	
            return result;
        }

        /**
         * Registration checks the voucher, then the bundle, then the passcode. Each failure is
         * answered with an error whose what is the register code. On success the client receives
         * two messages in order: the registered result, then a status snapshot. An exception
         * anywhere also produces an error reply, unless sending that reply fails too.
         */
        private void registerClient(Message msg) {
            try {
                Log.d(TAG, "------------ MESSAGE_REGISTER_CLIENT ---------");
                boolean isActivated = isVoucherEntered();
                if(!isActivated) {
                    msg.replyTo.send(getErrorMessage(msg.what, "Britetix Sound Application has not "  +
                            "yet been validated using a Voucher code"));
                } else {
                    Bundle data = msg.getData();
                    if(data == null) {
                        msg.replyTo.send(getErrorMessage(msg.what, "The message object passed does " +
                                "not contain any Bundle Data"));
                    } else {
                        String base64AuthPassCode = data.getString("com.ralvelor.britetix.music.EXTRA_AUTH_PASS_CODE");
                        if(base64AuthPassCode == null) {
                            msg.replyTo.send(getErrorMessage(msg.what, "Authorization passcode needs " +
                                    "to be passed."));
                        } else if(!new String(Base64.decode(base64AuthPassCode, Base64.DEFAULT)).equalsIgnoreCase(AUTH_PASSCODE)) {
                            msg.replyTo.send(getErrorMessage(msg.what, "The client is not " +
                                    "Authorized to register."));
                        } else {
                            // replyTo is held in a final local because the callback may run after
                            // this Message has been recycled by the looper.
                            final Messenger replyTo = msg.replyTo;
                            MediaPlayerService mediaPlayerService = MediaPlayerService.getReference();
                            if(mediaPlayerService == null) {
                                // When the player is down, the client is added only once the bind
                                // completes, so its first status snapshot is taken from a running
                                // player rather than reporting it unavailable.
                                mServiceConn = new ServiceConnection() {

                                    public void onServiceConnected(ComponentName name, IBinder service) {
                                        ClientMessengerFactory.getInstance().add(replyTo);
                                        try {
                                            replyTo.send(getRegisteredSuccessfullyMessage());
                                            replyTo.send(getCurrentStatus());
                                        } catch (RemoteException re) {
                                            re.printStackTrace();
                                        }
                                        // A connection that a later request replaced is let go once
                                        // its client is registered.
                                        if (mServiceConn != this) {
                                            unbindService(this);
                                        }
                                    }

                                    public void onServiceDisconnected(ComponentName name) {

                                    }
                                };
                                Intent serviceIntent = new Intent(getApplicationContext(), MediaPlayerService.class);
                                startService(serviceIntent);
                                bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
                            } else {
                                // The player is up, so the client is added and both replies go out
                                // within this call.
                                ClientMessengerFactory.getInstance().add(msg.replyTo);
                                msg.replyTo.send(getRegisteredSuccessfullyMessage());
                                msg.replyTo.send(getCurrentStatus());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                try {
                    msg.replyTo.send(getErrorMessage(msg.what, e.toString()));
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
                e.printStackTrace();
            }
        }

        private Message getRegisteredSuccessfullyMessage() {
            return getMessageFromResult(ServiceConstants.RESULT_REGISTERED);
        }

        private Message getUnregisteredSuccessfullyMessage() {
            return getMessageFromResult(ServiceConstants.RESULT_UNREGISTERED);
        }

        /**
         * The status code goes in arg2, while arg1 keeps the success value 1 set by
         * getMessageFromResult.
         */
        private Message getAppStatusMessage() {
            Message message;
            boolean isActivated = isVoucherEntered();
            if(!isActivated) {
                message =  getErrorMessage(5, "Britetix Sound Application has not yet "  +
                        "been validated using a Voucher code");
            } else {
                message = getMessageFromResult(ServiceConstants.RESULT_GET_APP_STATUS);
                message.arg2 = getAppStatus();
            }
            return message;
        }

        /**
         * The checks are ordered so the first failing condition decides: player missing or service
         * not started, then no voucher, then no headset, then an empty library, then the player
         * state. For example, a track playing while the headset is out is reported as no headset
         * connected, not as playing.
         */
        private int getAppStatus() {
            int status = ServiceConstants.STATUS_NOT_READY;
            MediaPlayerService mediaPlayerService = MediaPlayerService.getReference();
            if (mediaPlayerService == null || !mIsServiceStarted) {
                status = ServiceConstants.STATUS_NOT_READY;
            } else if (!isVoucherEntered()) {
                status = 32;
            } else if(!mIsHeadsetPlugged) {
                status = ServiceConstants.STATUS_NO_HEADSET_CONNECTED;
            } else {
                List<Track> allSongs = mMusicLibrary.getAllSongs();
                if(allSongs == null || allSongs.size() == 0) {
                    status = ServiceConstants.STATUS_SONGS_EMPTY;
                } else {
                    if (mediaPlayerService.isPlaying()) {
                        status = ServiceConstants.STATUS_PLAYING;
                    } else if (mediaPlayerService.isPaused()) {
                        status = ServiceConstants.STATUS_PAUSED;
                    } else {
                        if (allSongs.size() > 0) {
                            status = ServiceConstants.STATUS_READY;
                        } else {
                            status = ServiceConstants.STATUS_READY;
                        }
                    }
                }
            }
            return status;
        }

        /**
         * A failure while reading preferences counts as not activated, so every gated request then
         * answers with its activation error.
         */
        private boolean isVoucherEntered() {
            boolean isVoucherEntered = false;
            try {
                isVoucherEntered = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("voucher_entered", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isVoucherEntered;
        }

        /**
         * The current track's id is returned as a long in the bundle. Having no current track is
         * an error reply, not a default id.
         */
        private Message getCurrentSongId() {
            Message message;
            try {
                boolean isActivated = isVoucherEntered();
                if(!isActivated) {
                    message =  getErrorMessage(31, "Britetix Sound Application has not " +
                            "yet been validated using a Voucher code");
                } else {

                    MediaPlayerService mediaPlayerService = MediaPlayerService.getReference();
                    if(mediaPlayerService == null) {
                        message = getErrorMessage(ServiceConstants.RESULT_BRITETIX_SONG_ID, "Media Player Service is not Available");
                    } else {
                        Track track = mediaPlayerService.getCurrentTrack();
                        if(track == null) {
                            message = getErrorMessage(ServiceConstants.RESULT_BRITETIX_SONG_ID, "There is no current song in Pause or in play");
                        } else {
                            long id = track.getId();
                            message = getMessageFromResult(ServiceConstants.RESULT_BRITETIX_SONG_ID);
                            Bundle bundle = new Bundle();
                            bundle.putLong("com.ralvelor.britetix.music.EXTRA_SONG_ID", id);
                            message.setData(bundle);
                        }
                    }
                }
            } catch (Exception e) {
                message = getErrorMessage(ServiceConstants.RESULT_BRITETIX_SONG_ID, e.toString());
            }
            return message;
        }

        /**
         * Builds one PlaylistProxy per library playlist, fills it with that playlist's library
         * tracks plus whatever appendTracksFromDatabase merges in, and returns them as a
         * parcelable array. The array is sized to the library list, so a null playlist or null
         * proxy leaves a null slot at its index: with three playlists and a null second one, index
         * 1 is null.
         */
        private Message getAllPlaylists() {
            Message message;
            try {
                boolean isActivated = isVoucherEntered();
                if(!isActivated) {
                    message =  getErrorMessage(25, "Britetix Sound Application has not " +
                            "yet been validated using a Voucher code");
                } else if(mMusicLibrary == null) {
                    message = getErrorMessage(ServiceConstants.RESULT_BRITETIX_PLAYLISTS, "Music Library in Britetix Sound " +
                            "Application not initialized.");
                } else {
                    List<Playlist> playLists = mMusicLibrary.getAllPlaylists();
                    if (playLists == null || playLists.size() == 0) {
                        message = getErrorMessage(ServiceConstants.RESULT_BRITETIX_PLAYLISTS, "There are no playlists present int the Britetix Sound Application.");
                    } else {
                        message = new Message();
                        message.what = ServiceConstants.RESULT_BRITETIX_PLAYLISTS;
                        Bundle data = new Bundle();
                        data.setClassLoader(getClassLoader());
                        // One database connection is opened for the whole loop and closed after
                        // it, rather than once per playlist.
                        DatabaseAdapter dbAdapter = new DatabaseAdapter(getApplicationContext());
                        dbAdapter.open();
                        PlaylistProxy[] arrayPlaylists = PlaylistProxy.CREATOR.newArray(playLists.size());
                        for (int i = 0; i < playLists.size(); i++) {
                            Playlist playlistObj = playLists.get(i);
                            if(playlistObj != null) {
                                PlaylistProxy playlistProxyObj = Playlist.getProxy(playlistObj);
                                if(playlistProxyObj != null) {
                                    long playlistId = playlistObj.getId();
                                    List<Track> playlistTracks = null;
                                    // A failing library lookup leaves the list null, so the
                                    // playlist can still be filled from the database or from the
                                    // now-playing list.
                                    try {
                                        playlistTracks = mMusicLibrary.getAllTracksByPlaylist(playlistId);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    playlistTracks = appendTracksFromDatabase(dbAdapter, playlistId, playlistTracks);
                                    if(playlistTracks != null) {
                                        for (int j = 0; j < playlistTracks.size(); j++) {
                                            Track trackObj = playlistTracks.get(j);
                                            if(trackObj != null) {
                                                TrackProxy trackProxy = Track.getProxy(trackObj);
                                                if(trackProxy != null) {
                                                    playlistProxyObj.add(trackProxy);
                                                }
                                            }
                                        }
                                    }
                                    arrayPlaylists[i] = playlistProxyObj;
                                }
                            }
                        }
                        dbAdapter.close();
                        // EXTRA_ERROR_BOOL set to false lets clients tell this reply apart from
                        // the ones built by getErrorMessage, which set it to true.
                        data.putBoolean("com.ralvelor.britetix.music.EXTRA_ERROR_BOOL", false);
                        data.putParcelableArray("com.ralvelor.britetix.music.EXTRA_BRITETIX_PLAYLISTS", arrayPlaylists);
                        message.setData(data);
                    }
                }
            } catch (Exception e) {
                message = getErrorMessage(ServiceConstants.RESULT_BRITETIX_PLAYLISTS, e.toString());
            }
            return message;
        }

        /**
         * Merges a second source into a playlist's library tracks. For the now-playing id the
         * source is the player's current playlist; for any other id it is the bookmarks stored
         * against that playlist. If the library list is null the other list is used as it is, if
         * both exist the second is appended, and the result is sorted in Track's natural order.
         * Errors are printed and the list built so far is returned.
         */
        private List<Track> appendTracksFromDatabase(DatabaseAdapter dbAdapter, long playlistId, List<Track> playlistTracks) {
            try {
                // -999 identifies the now playing list
                if(playlistId == Constants.NOW_PLAYING_PLAYLIST) {
                    MediaPlayerService mediaPlayerService = MediaPlayerService.getReference();
                    if(mediaPlayerService != null) {
                        Playlist nowPlayingPlaylist = mediaPlayerService.getPlaylist();
                        if(nowPlayingPlaylist != null) {
                            List<Track> nowPlayingTracks = nowPlayingPlaylist.getTracks();
                            if(nowPlayingTracks != null && playlistTracks == null) {
                                playlistTracks = nowPlayingTracks;
                            } else if(nowPlayingTracks != null && playlistTracks != null) {
                                playlistTracks.addAll(nowPlayingTracks);
                            }
                        }
                    }
                } else {
                    // Stored bookmarks arrive as Track objects, so they sit in the same list, sort
                    // and proxy conversion as library tracks.
                    List<Track> ytTracks = dbAdapter.getAllBookmarksAsTracksFromPlaylist(playlistId);
                    if(ytTracks != null && playlistTracks == null) {
                        playlistTracks = ytTracks;
                    } else if(ytTracks != null && playlistTracks != null) {
                        playlistTracks.addAll(ytTracks);
                    }
                }
                if(playlistTracks != null) {
                    Collections.sort(playlistTracks);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return playlistTracks;
        }

        /**
         * Routes on EXTRA_SEARCH_FOR_SONGS, which defaults to false, so a bundle without that key
         * searches playlist names. A missing search key is reported by whichever method is chosen.
         */
        private Message getPlaylistsOrSongsBySearch(Message clientMessage) {
            Message message;
            try {
                boolean isActivated = isVoucherEntered();
                if(!isActivated) {
                    message =  getErrorMessage(35, "Britetix Sound Application has not " +
                            "yet been validated using a Voucher code");
                } else {
                    Bundle clientData = clientMessage.getData();
                    if(clientData == null) {
                        message = getErrorMessage(ServiceConstants.RESULT_SEARCH_RESPONSE, "Bundle not sent as part of Client Message");
                    } else {
                        String searchStr = clientData.getString("com.ralvelor.britetix.music.EXTRA_SEARCH_KEY", null);
                        boolean isSearchForSongs = clientData.getBoolean("com.ralvelor.britetix.music.EXTRA_SEARCH_FOR_SONGS", false);

                        if(isSearchForSongs) {
                            message = getSongs(searchStr);
                        } else {
                            message = getPlaylists(searchStr);
                        }
                    }
                }
            } catch (Exception e) {
                message = getErrorMessage(ServiceConstants.RESULT_SEARCH_RESPONSE, e.toString());
            }
            return message;
        }

        /**
         * Matches the search text as a case-insensitive substring of each title, across library
         * songs and stored bookmarks; for example, love matches Lovely Day. An empty search string
         * matches every track that has a title. No match still gives a success reply with an empty
         * array; the error reply is only for a device with no tracks at all.
         */
        private Message getSongs(String searchStr) {
            Message message;
            if (searchStr == null) {
                message = getErrorMessage(ServiceConstants.RESULT_SEARCH_RESPONSE, "Search String Not sent as part of Message Bundle");
            } else if (mMusicLibrary == null) {
                message = getErrorMessage(ServiceConstants.RESULT_SEARCH_RESPONSE, "Music Library in Britetix Sound " +
                        "Application not initialized.");
            } else {
                List<Track> trackList;
                try {
                    trackList = mMusicLibrary.getAllSongs();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failing library read falls back to an empty list, so bookmarks can still
                    // be searched.
                    trackList = new ArrayList<Track>();
                }
                DatabaseAdapter dbAdapter = new DatabaseAdapter(getApplicationContext());
                dbAdapter.open();
                List<Track> ytTracks = dbAdapter.getAllBookmarksAsTracks();
                if(ytTracks != null) {
                    trackList.addAll(ytTracks);
                    Collections.sort(ytTracks);
                }
                dbAdapter.close();
                if (trackList == null || trackList.size() == 0) {
                    message = getErrorMessage(ServiceConstants.RESULT_SEARCH_RESPONSE, "No Songs Present on your device");
                } else {
                    message = new Message();
                    message.what = ServiceConstants.RESULT_SEARCH_RESPONSE;

                    Bundle data = new Bundle();
                    data.setClassLoader(getClassLoader());
                    data.putBoolean("com.ralvelor.britetix.music.EXTRA_SEARCH_FOR_SONGS", true);

                    List<TrackProxy> tracksProxyList = new ArrayList<TrackProxy>();
                    for (int j = 0; j < trackList.size(); j++) {
                        Track trackObj = trackList.get(j);
                        if (trackObj != null) {
                            String trackName = trackObj.getTitle();
                            if (trackName != null) {
                                if (trackName.toLowerCase().contains(searchStr.toLowerCase())) {
                                    TrackProxy trackProxy = Track.getProxy(trackObj);
                                    if (trackProxy != null) {
                                        tracksProxyList.add(trackProxy);
                                    }
                                }
                            }
                        }
                    }
                    // The matches are copied into a typed array because the bundle carries them as
                    // a Parcelable array.
                    TrackProxy[] tracksProxyArr = TrackProxy.CREATOR.newArray(tracksProxyList.size());
                    for (int i = 0; i < tracksProxyList.size(); i++) {
                        tracksProxyArr[i] = tracksProxyList.get(i);
                    }
                    data.putBoolean("com.ralvelor.britetix.music.EXTRA_ERROR_BOOL", false);
                    data.putParcelableArray("com.ralvelor.britetix.music.EXTRA_BRITETIX_SONGS", tracksProxyArr);
                    message.setData(data);
                }
            }
            return message;
        }

        /**
         * Uses the same matching as getSongs, but on playlist names, and fills each match the way
         * getAllPlaylists does. Matches are collected in a list first, so the returned array holds
         * only built proxies and its length equals the match count.
         */
        private Message getPlaylists(String searchStr) {
            Message message;
            if(searchStr == null) {
                message = getErrorMessage(ServiceConstants.RESULT_SEARCH_RESPONSE, "Search String Not sent as part of Message Bundle");
            } else if(mMusicLibrary == null) {
                message = getErrorMessage(ServiceConstants.RESULT_SEARCH_RESPONSE, "Music Library in Britetix Sound " + "Application not initialized.");
            } else {
                List<Playlist> playLists = mMusicLibrary.getAllPlaylists();
                if (playLists == null || playLists.size() == 0) {
                    message = getErrorMessage(ServiceConstants.RESULT_SEARCH_RESPONSE, "There are no playlists present int the Britetix Sound Application.");
                } else {
                    message = new Message();
                    message.what = ServiceConstants.RESULT_SEARCH_RESPONSE;
                    Bundle data = new Bundle();
                    data.setClassLoader(getClassLoader());
                    data.putBoolean("com.ralvelor.britetix.music.EXTRA_SEARCH_FOR_SONGS", false);
                    DatabaseAdapter dbAdapter = new DatabaseAdapter(getApplicationContext());
                    dbAdapter.open();
                    List<PlaylistProxy> resultPlaylists = new ArrayList<PlaylistProxy>();
                    for (int i = 0; i < playLists.size(); i++) {
                        Playlist playlistObj = playLists.get(i);
                        if (playlistObj != null) {
                            String playlistName = playlistObj.getName();
                            if (playlistName != null && playlistName.toLowerCase().contains(searchStr.toLowerCase())) {
                                PlaylistProxy playlistProxyObj = Playlist.getProxy(playlistObj);
                                if (playlistProxyObj != null) {
                                    List<Track> playlistTracks = null;
                                    try {
                                        playlistTracks = mMusicLibrary.getAllTracksByPlaylist(playlistObj.getId());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    playlistTracks = appendTracksFromDatabase(dbAdapter,
                                            playlistObj.getId(), playlistTracks);
                                    if (playlistTracks != null) {
                                        for (int j = 0; j < playlistTracks.size(); j++) {
                                            Track trackObj = playlistTracks.get(j);
                                            if (trackObj != null) {
                                                TrackProxy trackProxy = Track.getProxy(trackObj);
                                                if (trackProxy != null) {
                                                    playlistProxyObj.add(trackProxy);
                                                }
                                            }
                                        }
                                    }
                                    resultPlaylists.add(playlistProxyObj);
                                }
                            }
                        }
                    }
                    dbAdapter.close();
                    PlaylistProxy[] arrayPlaylists = PlaylistProxy.CREATOR.newArray(resultPlaylists.size());
                    for(int i=0; i<resultPlaylists.size(); i++) {
                        arrayPlaylists[i] = resultPlaylists.get(i);
                    }
                    data.putBoolean("com.ralvelor.britetix.music.EXTRA_ERROR_BOOL", false);
                    data.putParcelableArray("com.ralvelor.britetix.music.EXTRA_BRITETIX_PLAYLISTS", arrayPlaylists);
                    message.setData(data);
                }
            }
            return message;
        }

        /**
         * Resumes the current track or, when none is loaded, replaces the queue with every library
         * song and starts it. If the player is already playing, or the library is null, no branch
         * returns, and the reply falls through to the unknown-status message with arg1 set to 3.
         */
        private Message playOrResumeCurrentSong() {
            try {
                boolean isActivated = isVoucherEntered();
                if(!isActivated) {
                    Log.d(TAG, "------ App not yet Activated -------");
                    return getErrorMessage(6, "Britetix Sound Application has not " +
                            "yet been validated using a Voucher code");
                } else {
                    MediaPlayerService mediaPlayerService = MediaPlayerService.getReference();
                    if (mediaPlayerService == null) {
                        return getErrorMessage(ServiceConstants.MESSAGE_TYPE_PLAY_RESUME_CURRENT_SONG, "Media Player Service is not Available");
                    } else {
                        if (mediaPlayerService.isPlaying()) {
                            // Already playing, nothing to do.
                        } else {
                            Track curTrack = mediaPlayerService.getCurrentTrack();
                            if(curTrack != null) {
                                mediaPlayerService.play();
                                Intent intent = new Intent("EVENT_TOGGLE_PLAY_BTN_TO_PAUSE");
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                return getMessageFromResult(ServiceConstants.MESSAGE_TYPE_PLAY_RESUME_CURRENT_SONG);
                            } else {
                                if(mMusicLibrary != null) {
                                    List<Track> allTracks = mMusicLibrary.getAllSongs();
                                    if (allTracks != null && allTracks.size() > 0) {
                                        // clearPlaylist runs before playTracksNow, the same order
                                        // playPlaylist uses for library playlists.
                                        mediaPlayerService.clearPlaylist();
                                        mediaPlayerService.playTracksNow(allTracks);
                                        Intent intent = new Intent("EVENT_TOGGLE_PLAY_BTN_TO_PAUSE");
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                        return getMessageFromResult(ServiceConstants.MESSAGE_TYPE_PLAY_RESUME_CURRENT_SONG);
                                    } else {
                                        return getErrorMessage(ServiceConstants.MESSAGE_TYPE_PLAY_RESUME_CURRENT_SONG, "No Songs Present on your device");
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
                return getErrorMessage(ServiceConstants.MESSAGE_TYPE_PLAY_RESUME_CURRENT_SONG, e.toString());
            }
            return getUnknownStatusMessage(ServiceConstants.MESSAGE_TYPE_PLAY_RESUME_CURRENT_SONG);
        }

        /**
         * Pausing while nothing is playing still returns success; only the local broadcast is
         * skipped.
         */
        private Message pauseCurrentPlayingSong() {
            Message message;
            try {
                boolean isActivated = isVoucherEntered();
                if(!isActivated) {
                    Log.d(TAG, "------ App Not Yet Activated -------");
                    message =  getErrorMessage(8, "Britetix Sound Application has not " +
                            "yet been validated using a Voucher code");
                } else {
                    MediaPlayerService mediaPlayerService = MediaPlayerService.getReference();
                    if (mediaPlayerService != null) {
                        if (mediaPlayerService.isPlaying()) {
                            mediaPlayerService.pause();
                            Intent intent = new Intent("EVENT_TOGGLE_PAUSE_BTN_TO_PLAY");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        } else {
                            // Already paused, nothing to do.
                        }
                        message = getMessageFromResult(ServiceConstants.MESSAGE_TYPE_PAUSE_CURRENT_SONG);
                    } else {
                        message = getErrorMessage(ServiceConstants.MESSAGE_TYPE_PAUSE_CURRENT_SONG, "Media Player Service is not Available");
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
                message = getErrorMessage(ServiceConstants.MESSAGE_TYPE_PAUSE_CURRENT_SONG, e.toString());
            }
            return message;
        }

        /**
         * A successful stop sends the same local event as a pause, after stopPlayback on the
         * player.
         */
        private Message stopPlayback() {
            Message message;
            try {
                boolean isActivated = isVoucherEntered();
                if(!isActivated) {
                    Log.d(TAG, "-------- App not yet Activated --------");
                    message =  getErrorMessage(10, "Britetix Sound Application has not yet " +
                            "been validated using a Voucher code");
                } else {
                    MediaPlayerService mediaPlayerService = MediaPlayerService.getReference();
                    if(mediaPlayerService != null) {
                        mediaPlayerService.stopPlayback();
                        Intent intent = new Intent("EVENT_TOGGLE_PAUSE_BTN_TO_PLAY");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        message = getMessageFromResult(ServiceConstants.MESSAGE_TYPE_STOP_PLAYBACK);
                    } else {
                        message = getErrorMessage(ServiceConstants.MESSAGE_TYPE_STOP_PLAYBACK, "Media Player Service is not Available");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                message =  getErrorMessage(ServiceConstants.MESSAGE_TYPE_STOP_PLAYBACK, e.toString());
            }
            return message;
        }

        private Message playNextTrack() {
            Message message;
            try {
                boolean isActivated = isVoucherEntered();
                if(!isActivated) {
                    Log.d(TAG, "------- App not Yet Activated ------");
                    message =  getErrorMessage(12, "Britetix Sound Application has not " +
                            "yet been validated using a Voucher code");
                } else {
                    MediaPlayerService mediaPlayerService = MediaPlayerService.getReference();
                    if (mediaPlayerService != null) {
                        // hasNext is checked first, so the end of the list gets an error reply
                        // instead of a call to playNext.
                        if(mediaPlayerService.hasNext()) {
                            mediaPlayerService.playNext();
                            Intent intent = new Intent("EVENT_TOGGLE_PLAY_BTN_TO_PAUSE");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                            message = getMessageFromResult(ServiceConstants.MESSAGE_TYPE_PLAY_NEXT_TRACK);
                        } else {
                            message = getErrorMessage(ServiceConstants.MESSAGE_TYPE_PLAY_NEXT_TRACK, "You have already reached end of list");
                        }
                    } else {
                        message = getErrorMessage(ServiceConstants.MESSAGE_TYPE_PLAY_NEXT_TRACK, "Media Player Service is not Available");
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
                message = getErrorMessage(ServiceConstants.MESSAGE_TYPE_PLAY_NEXT_TRACK, e.toString());
            }
            return message;
        }

        /**
         * Mirrors playNextTrack through hasPrevious and playPrevious, but a successful move back
         * sends no local broadcast.
         */
        private Message playPreviousTrack() {
            Message message;
            try {
                boolean isActivated = isVoucherEntered();
                if(!isActivated) {
                    Log.d(TAG, "------- App not yet Activated -------");
                    message =  getErrorMessage(14, "Britetix Sound Application has " +
                            "not yet been validated using a Voucher code");
                } else {
                    MediaPlayerService mediaPlayerService = MediaPlayerService.getReference();
                    if (mediaPlayerService != null) {
                        if(mediaPlayerService.hasPrevious()) {
                            mediaPlayerService.playPrevious();
                            message = getMessageFromResult(ServiceConstants.MESSAGE_TYPE_PLAY_PREVIOUS_TRACK);
                        } else {
                            message = getErrorMessage(ServiceConstants.MESSAGE_TYPE_PLAY_PREVIOUS_TRACK, "You have already reached beginning of list");
                        }
                    } else {
                        message = getErrorMessage(ServiceConstants.MESSAGE_TYPE_PLAY_PREVIOUS_TRACK, "Media Player Service is not Available");
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
                message = getErrorMessage(ServiceConstants.MESSAGE_TYPE_PLAY_PREVIOUS_TRACK, e.toString());
            }
            return message;
        }

        /**
         * The position is reported in whole seconds. Negative values become 0 and milliseconds are
         * divided with truncation, so 125750 ms is sent as 125. With no player, the reply is a
         * success carrying position 0, not an error.
         */
        private Message getCurrentSeekPosition() {
            Message message;
            try {
                boolean isActivated = isVoucherEntered();
                if(!isActivated) {
                    message =  getErrorMessage(21, "Britetix Sound Application has not " +
                            "yet been validated using a Voucher code");
                } else {
                    message = getMessageFromResult(ServiceConstants.RESULT_GET_PLAYER_SEEK_POS);
                    Bundle data = new Bundle();
                    MediaPlayerService mediaPlayerService = MediaPlayerService.getReference();
                    if (mediaPlayerService != null) {
                        int playerPos = mediaPlayerService.getCurrentPosition();
                        if (playerPos < 0) {
                            playerPos = 0;
                        }
                        if (playerPos != 0) {
                            playerPos = playerPos / 1000; 
                        }
                        data.putInt("com.ralvelor.britetix.music.EXTRA_SEEK_POS", playerPos);
                    } else {
                        data.putInt("com.ralvelor.britetix.music.EXTRA_SEEK_POS", 0);
                    }
                    message.setData(data);
                }
            } catch (Exception e) {
                message = getErrorMessage(ServiceConstants.RESULT_GET_PLAYER_SEEK_POS, e.toString());
            }
            return message;
        }

        /**
         * The requested position comes in arg2 as seconds. It is clamped at 0 and converted to
         * milliseconds, so 90 becomes seekTo(90000) and -5 becomes seekTo(0).
         */
        private Message setCurrentSeekPosition(Message clientMessage) {
            Message message;
            try {
                boolean isActivated = isVoucherEntered();
                if(!isActivated) {
                    message =  getErrorMessage(23, "Britetix Sound Application has not " +
                            "yet been validated using a Voucher code");
                } else {
                    MediaPlayerService mediaPlayerService = MediaPlayerService.getReference();
                    if (mediaPlayerService == null) {
                        message = getErrorMessage(ServiceConstants.RESULT_SET_PLAYER_SEEK_POS, "Media Player Service is not Available");
                    } else {
                        int posInSecs = clientMessage.arg2;
                        if (posInSecs < 0) {
                            posInSecs = 0;
                        }
                        mediaPlayerService.seekTo(posInSecs * 1000);
                        message = getMessageFromResult(ServiceConstants.RESULT_SET_PLAYER_SEEK_POS);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
                e.printStackTrace();
                message = getErrorMessage(ServiceConstants.RESULT_SET_PLAYER_SEEK_POS, "Unable to set the player's " +
                        "seek Position, Exception" + e.toString());
            }
            return message;
        }

        /**
         * Starts a playlist, optionally from a given song. EXTRA_PLAYLIST_ID defaults to -1,
         * meaning none, and EXTRA_SONG_ID defaults to 0, meaning start at the top. When
         * shuffle_mode is 1 the list is shuffled before the song is located, so the chosen song
         * still starts. A case that no branch answers, such as no bundle, a -1 id or a null
         * now-playing playlist, gets the unknown-status reply.
         */
        private Message playPlaylist(Message clientMessage) {
            try {
                boolean isActivated = isVoucherEntered();
                if(!isActivated) {
                    Log.d(TAG, "------- App not Yet Activated -----");
                    return getErrorMessage(28, "Britetix Sound Application has not " +
                            "yet been validated using a Voucher code");
                } else {
                    MediaPlayerService mediaPlayerService = MediaPlayerService.getReference();
                    if (mediaPlayerService == null) {
                        return getErrorMessage(ServiceConstants.MESSAGE_TYPE_SELECT_PLAYLIST, "Media Player Service is not Available");
                    } else {
                        Bundle data = clientMessage.getData();
                        if (data != null) {
                            long playlistId = data.getLong("com.ralvelor.britetix.music.EXTRA_PLAYLIST_ID", -1);
                            long songId = data.getLong("com.ralvelor.britetix.music.EXTRA_SONG_ID", 0);
                            if (songId < 0) {
                                songId *= 1;
                            }
                            // The now-playing list is replayed without clearPlaylist and with
                            // false as the last argument, unlike the library branch below, which
                            // clears first and passes true.
                            if (playlistId == Constants.NOW_PLAYING_PLAYLIST) {
                                Playlist nowPlayingPlaylist = mediaPlayerService.getPlaylist();
                                if (nowPlayingPlaylist != null) {
                                    List<Track> nowPlayingTracks = nowPlayingPlaylist.getTracks();
                                    if (nowPlayingTracks != null && nowPlayingTracks.size() > 0) {
                                        Log.d(TAG, "-------- Selected Now Playing Playlist Length:" + nowPlayingTracks.size());
                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                        int shuffleMode = prefs.getInt("shuffle_mode", 0);
                                        if (shuffleMode == 1) {
                                            Log.d(TAG, "------ Shuffle is On -------");
                                            mediaPlayerService.shufflePlaylistTracks();
                                            Collections.shuffle(nowPlayingTracks);
                                        }
                                        // -1 means the song was not asked for or not found; in
                                        // both cases playback starts from the first track.
                                        int songPos = -1;
                                        if (songId != 0) {
                                            songPos = getPositionOfSongInPlaylist(nowPlayingTracks, songId);
                                        }
                                        if (songPos != -1) {
                                            mediaPlayerService.playTracksNowFromPos(nowPlayingTracks, songPos, false);
                                        } else {
                                            mediaPlayerService.playTracksNow(nowPlayingTracks, false);
                                        }
                                        return getMessageFromResult(ServiceConstants.MESSAGE_TYPE_SELECT_PLAYLIST);
                                    } else {
                                        Log.d(TAG, "-------- Now Playing does not have any Tracks at all ------");
                                        return getErrorMessage(ServiceConstants.MESSAGE_TYPE_SELECT_PLAYLIST, "Now playing playlist does not have any tracks");
                                    }
                                }
                            } else if (playlistId != -1 && mMusicLibrary != null) {
                                // Library and database tracks are merged before the connection
                                // closes, so the database stays open only while the list is built.
                                DatabaseAdapter dbAdapter = new DatabaseAdapter(getApplicationContext());
                                dbAdapter.open();
                                List<Track> playlistTracks = null;
                                try {
                                    playlistTracks = mMusicLibrary.getAllTracksByPlaylist(playlistId);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                playlistTracks = appendTracksFromDatabase(dbAdapter, playlistId, playlistTracks);
                                dbAdapter.close();
                                if (playlistTracks != null && playlistTracks.size() > 0) {
                                    Log.d(TAG, "-------- Selected Playlist Length:" + playlistTracks.size());
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    int shuffleMode = prefs.getInt("shuffle_mode", 0);
                                    if (shuffleMode == 1) {
                                        Log.d(TAG, "------ Shuffle is On -------");
                                        mediaPlayerService.shufflePlaylistTracks();
                                        Collections.shuffle(playlistTracks);
                                    }
                                    int songPos = -1;
                                    if (songId != 0) {
                                        songPos = getPositionOfSongInPlaylist(playlistTracks, songId);
                                    }
                                    // The queue is cleared before the new tracks go in. Only a
                                    // start from a found song also pushes the new now-playing list
                                    // to registered clients.
                                    mediaPlayerService.clearPlaylist();
                                    if (songPos != -1) {
                                        mediaPlayerService.playTracksNowFromPos(playlistTracks, songPos, true);
                                        publishNowPlayingListChangedMessage();
                                    } else {
                                        mediaPlayerService.playTracksNow(playlistTracks);
                                    }
                                    return getMessageFromResult(ServiceConstants.MESSAGE_TYPE_SELECT_PLAYLIST);
                                } else {
                                    Log.d(TAG, "-------- The Selected Playlist does not have any tracks ------");
                                    return getErrorMessage(ServiceConstants.MESSAGE_TYPE_SELECT_PLAYLIST, "The Selected Playlist does not have any tracks");
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
                return getErrorMessage(ServiceConstants.MESSAGE_TYPE_SELECT_PLAYLIST, e.toString());
            }
            return getUnknownStatusMessage(ServiceConstants.MESSAGE_TYPE_SELECT_PLAYLIST);
        }

        /**
         * Returns the player's current playlist id as a long. Having no playlist is an error
         * reply, not a default id.
         */
        private Message getCurrentPlaylistId() {
            Message message;
            try {
                boolean isActivated = isVoucherEntered();
                if(!isActivated) {
                    message =  getErrorMessage(27, "Britetix Sound Application has not yet" +
                            " been validated using a Voucher code");
                } else {
                    MediaPlayerService mediaPlayerService = MediaPlayerService.getReference();
                    if(mediaPlayerService == null) {
                        message = getErrorMessage(ServiceConstants.RESULT_GET_CURRENT_PLAYLISTID, "Media Player Service is not Available");
                    } else {
                        Playlist playlist = mediaPlayerService.getPlaylist();
                        if(playlist == null) {
                            message = getErrorMessage(ServiceConstants.RESULT_GET_CURRENT_PLAYLISTID, "No playlist being currently played.");
                        } else {
                            message = getMessageFromResult(ServiceConstants.RESULT_GET_CURRENT_PLAYLISTID);
                            Bundle data = new Bundle();
                            data.putLong("com.ralvelor.britetix.music.EXTRA_PLAYLIST_ID", playlist.getId());
                            message.setData(data);
                        }
                    }
                }
            } catch (Exception e) {
                message = getErrorMessage(ServiceConstants.RESULT_GET_CURRENT_PLAYLISTID, e.toString());
            }
            return message;
        }

        /**
         * Positive ids are library songs, played through playSongNow with the id. Any other id,
         * including 0 when EXTRA_SONG_ID is missing, is negated and looked up as a stream
         * bookmark: -7 loads bookmark 7, and a missing bookmark gives an error reply. A null
         * bundle falls through to the unknown-status reply.
         */
        private Message playSong(Message clientMessage) {
            try {
                boolean isActivated = isVoucherEntered();
                if (!isActivated) {
                    Log.d(TAG, "------ App Not yet Activated -----");
                    return getErrorMessage(32, "Britetix Sound Application has not yet " +
                            "been validated using a Voucher code");
                } else {

                    MediaPlayerService mediaPlayerService = MediaPlayerService.getReference();
                    if (mediaPlayerService == null) {
                        return getErrorMessage(ServiceConstants.MESSAGE_TYPE_SELECT_SONG_BY_ID, "Media Player Service is not Available");
                    } else {
                        if(clientMessage == null) {
                            return getUnknownStatusMessage(ServiceConstants.MESSAGE_TYPE_SELECT_SONG_BY_ID);
                        } else {
                            Bundle data = clientMessage.getData();
                            if (data != null) {
                                long songId = data.getLong("com.ralvelor.britetix.music.EXTRA_SONG_ID");
                                if (songId > 0) {
                                    Log.d(TAG, "--------- Playing song by Id: " + songId);
                                    mediaPlayerService.playSongNow(songId);
                                    return getMessageFromResult(ServiceConstants.MESSAGE_TYPE_SELECT_SONG_BY_ID);
                                } else {
                                    // Non-positive ids refer to stored stream bookmarks
                                    DatabaseAdapter adapter = new DatabaseAdapter(getApplicationContext());
                                    adapter.open();
                                    // The database is closed as soon as the single lookup returns,
                                    // before playback starts.
                                    StreamBookmark ytTrack = adapter.getBookmark((-1) * songId);
									adapter.close();
									if(ytTrack != null) {
										mediaPlayerService.playSongNow(ytTrack);
										return getMessageFromResult(ServiceConstants.MESSAGE_TYPE_SELECT_SONG_BY_ID);
									} else {
										Log.d(TAG, "------ No Youtube Track Present in Database ------ ");
										return getErrorMessage(ServiceConstants.MESSAGE_TYPE_SELECT_SONG_BY_ID, "The Youtube Track is Not Present in Database");
									}
                                }
                            }

                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
                return getErrorMessage(ServiceConstants.MESSAGE_TYPE_SELECT_SONG_BY_ID, e.toString());
            }
            return getUnknownStatusMessage(ServiceConstants.MESSAGE_TYPE_SELECT_SONG_BY_ID);
        }

        /**
         * A linear search by id that returns the first matching index, or -1 when nothing matches
         * or the list is null.
         */
        private int getPositionOfSongInPlaylist(List<Track> tracks, long songId) {
        	if(tracks != null) {
        		for(int i=0; i<tracks.size(); i++) {
        			long trackId = tracks.get(i).getId();
        			if(trackId == songId) {
        				return i;
        			}
        		}
        		return -1;
        	}
        	return -1;
        }

        /**
         * The requested on or off value, true when the key is absent, is passed straight to
         * unlockEffects. Unlike loop and shuffle, nothing is written to preferences.
         */
        private Message setDolbyEffects(Message message) {
            Message result;
            try {
                if(message == null) {
                    result = getUnknownStatusMessage(ServiceConstants.MESSAGE_TYPE_DOLBY_ON_OFF);
                } else {
                    boolean isActivated = isVoucherEntered();
                    if(!isActivated) {
                        Log.d(TAG, "------ App not yet Activated -----");
                        result =  getErrorMessage(36, "Britetix Sound Application has " +
                                "not yet been validated using a Voucher code");
                    } else {
                        MediaPlayerService mediaPlayerService = MediaPlayerService.getReference();
                        if(mediaPlayerService == null) {
                            result = getErrorMessage(ServiceConstants.MESSAGE_TYPE_DOLBY_ON_OFF, "Media Player Service is not Available");
                        } else {
                            Bundle data = message.getData();
                            if(data != null) {
                                boolean isDolbyOn = data.getBoolean("com.ralvelor.britetix.music.EXTRA_DOLBY_ON_OFF", true);
                                mediaPlayerService.unlockEffects(isDolbyOn);
                                result = getMessageFromResult(ServiceConstants.MESSAGE_TYPE_DOLBY_ON_OFF);
                            } else {
                                result = getErrorMessage(ServiceConstants.MESSAGE_TYPE_DOLBY_ON_OFF, "The message object passed " +
                                        "does not contain any Bundle Data");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
                result =  getErrorMessage(ServiceConstants.MESSAGE_TYPE_DOLBY_ON_OFF, e.toString());
            }
            return result;
        }

        /**
         * Reads the package info twice, once for the version name and once for the code.
         * EXTRA_IS_APP_ACTIVATED is always true on this path, because inactive apps were already
         * answered with an error.
         */
        private Message getAppInfo() {
            Message message;
            try {
                boolean isActivated = isVoucherEntered();
                if(!isActivated) {
                    message =  getErrorMessage(43, "Britetix Sound Application has " +
                            "not yet been validated using a Voucher code");
                } else {
                    message = getMessageFromResult(ServiceConstants.RESULT_APP_INFO);
                    String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    int verCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    Bundle data = new Bundle();
                    data.putBoolean("com.ralvelor.britetix.music.EXTRA_IS_APP_ACTIVATED", isActivated);
                    data.putString("com.ralvelor.britetix.music.EXTRA_APP_VERSION_NAME", versionName);
                    data.putInt("com.ralvelor.britetix.music.EXTRA_APP_VERSION_CODE", verCode);
                    message.setData(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
                message =  getErrorMessage(ServiceConstants.RESULT_APP_INFO, "Exception in fetching App Information: " + e.toString());
            }
            return message;
        }
    }

    /**
     * Set to true by onCreate and both start callbacks, and never reset in this class.
     * getAppStatus reports not ready while it is false.
     */
    private boolean mIsServiceStarted = false;

    /**
     * The same as a success result but with arg1 set to 3, used when a request ends without a
     * clear success or failure.
     */
    private static Message getUnknownStatusMessage(int resCode) {
        Message retMsg = getMessageFromResult(resCode);
        retMsg.arg1 = 3;
        return retMsg;
    }

    /**
     * Error replies carry the code in what, arg1 set to 2 and arg2 set to 0, with the description
     * under EXTRA_ERROR_MESSAGE and EXTRA_ERROR_BOOL set to true. The code is usually the request
     * or result type, but activation errors pass their own literal numbers.
     */
    private static Message getErrorMessage(int errorCode, String errorDesc) {
        Message message = new Message();
        message.what = errorCode;
        message.arg1 = 2;
        message.arg2 = 0;
        Bundle data = new Bundle();
        data.putString("com.ralvelor.britetix.music.EXTRA_ERROR_MESSAGE", errorDesc);
        data.putBoolean("com.ralvelor.britetix.music.EXTRA_ERROR_BOOL", true);
        message.setData(data);
        return message;
    }

    /**
     * Success replies come from the Message pool with what set to the code, arg1 set to 1, arg2
     * set to 0, and no target Handler.
     */
    private static Message getMessageFromResult(int resultCode) {
        return Message.obtain(null, resultCode, 1, 0);
    }

    /**
     * A static snapshot sent on registration and by publishCurrentStatusToRegisteredClients:
     * player state, position in seconds, current song id and title, and playlist id. A missing
     * track or playlist gives -1 ids and a null title; a null player gives an error reply rather
     * than an idle status.
     */
    private static Message getCurrentStatus() {
        Message retMsg;
        try {
            MediaPlayerService mediaPlayerService = MediaPlayerService.getReference();
            if (mediaPlayerService == null) {
                retMsg = getErrorMessage(ServiceConstants.RESULT_STATUS_CHANGE, "Media Player Service is not Available");
            } else {
                int statusCode;
                if(mediaPlayerService.isPlaying()) {
                    statusCode = ServiceConstants.STATUS_PLAYING;
                } else if(mediaPlayerService.isPaused()) {
                    statusCode = ServiceConstants.STATUS_PAUSED;
                } else {
                    statusCode = ServiceConstants.STATUS_IDLE;
                }
                int seekPos = mediaPlayerService.getCurrentPosition();
                if (seekPos < 0) {
                    seekPos = 0;
                }
                if (seekPos != 0) {
                    seekPos = seekPos / 1000;
                }
                long songId = -1;
                String songTitle = null;
                Track track = mediaPlayerService.getCurrentTrack();
                if(track != null) {
                    songId = track.getId();
                    songTitle = track.getTitle();
                }
                long playlistId = -1;
                Playlist playlist = mediaPlayerService.getPlaylist();
                if(playlist != null) {
                    playlistId = playlist.getId();
                }
                retMsg = getMessageFromResult(ServiceConstants.RESULT_STATUS_CHANGE);
                Bundle data = new Bundle();
                data.putInt("com.ralvelor.britetix.music.EXTRA_PLAYER_STATUS", statusCode);
                data.putInt("com.ralvelor.britetix.music.EXTRA_SEEK_POS", seekPos);
                data.putLong("com.ralvelor.britetix.music.EXTRA_SONG_ID", songId);
                data.putLong("com.ralvelor.britetix.music.EXTRA_PLAYLIST_ID", playlistId);
                data.putString("com.ralvelor.britetix.music.EXTRA_SONG_TITLE", songTitle);
                retMsg.setData(data);
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            retMsg = getErrorMessage(ServiceConstants.RESULT_STATUS_CHANGE, e.toString());
        }
        return retMsg;
    }

    /**
     * Static, so code outside this service can push status without an instance. Each client gets
     * its own freshly built status Message, and a failed send is logged while the loop moves on to
     * the next client.
     */
    public static void publishCurrentStatusToRegisteredClients() {
        try {
            List<Messenger> clientList = ClientMessengerFactory.getInstance().getMessengerList();
            if (clientList != null) {
                for (int i = 0; i < clientList.size(); i++) {
                    try {
                        clientList.get(i).send(getCurrentStatus());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Log.d(TAG, e.toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells every registered client that playlist data changed, using a result code with no
     * bundle. A client whose send fails is logged and skipped.
     */
    public static void publishInvalidatedPlaylistsMessageToRegisteredClients() {
        try {
            List<Messenger> clientList = ClientMessengerFactory.getInstance().getMessengerList();
            if(clientList != null) {
                Message message = getMessageFromResult(ServiceConstants.RESULT_INVALIDATE_PLAYLISTS);
                for (int i = 0; i < clientList.size(); i++) {
                    try {
                        clientList.get(i).send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Log.d(TAG, e.toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the player's current playlist as a PlaylistProxy filled with its tracks and tagged
     * with the now-playing id. If the player has no playlist, the message goes out without data;
     * if no proxy can be built, nothing is sent.
     */
    public static void publishNowPlayingListChangedMessage() {
        try {
            List<Messenger> clientList = ClientMessengerFactory.getInstance().getMessengerList();
            if(clientList != null) {
                Message message = getMessageFromResult(ServiceConstants.RESULT_NOW_PLAYING_LIST_CHANGED);
                Playlist curPlaylist = MediaPlayerService.getReference().getPlaylist();
                if(curPlaylist != null) {
                    PlaylistProxy proxyObj = Playlist.getProxy(curPlaylist);
                    if (proxyObj == null) {
                        return;
                    }
                    List<Track> playlistTracks = curPlaylist.getTracks();
                    if (playlistTracks != null) {
                        for (int j = 0; j < playlistTracks.size(); j++) {
                            Track trackObj = playlistTracks.get(j);
                            if (trackObj != null) {
                                TrackProxy trackProxy = Track.getProxy(trackObj);
                                if (trackProxy != null) {
                                    proxyObj.add(trackProxy);
                                }
                            }
                        }
                    }
                    Bundle data = new Bundle();
                    data.putLong("com.ralvelor.britetix.music.EXTRA_PLAYLIST_ID", Constants.NOW_PLAYING_PLAYLIST);
                    data.putParcelable("com.ralvelor.britetix.music.EXTRA_PLAYLIST", proxyObj);
                    message.setData(data);
                }
                for (int i = 0; i < clientList.size(); i++) {
                    try {
                        clientList.get(i).send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Log.d(TAG, e.toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows ACTION_HEADSET_PLUG broadcasts to keep the plugged flag that getAppStatus reads, and
     * pushes a fresh status to every registered client on each such broadcast.
     */
    private BroadcastReceiver mAudioJackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An intent without an action is ignored, with no flag change and no status push.
            if (action != null) {
                Log.d(TAG, "------------ mAudioJackReceiver: " + action);
                if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                    int state = intent.getIntExtra("state", 0); // 0 for unplugged, otherwise plugged.
                    if (state == 0) {
                        mIsHeadsetPlugged = false;
                    } else {
                        mIsHeadsetPlugged = true;
                    }
                    Log.d(TAG, "--------- Headset Plugged: " + mIsHeadsetPlugged);
                    publishCurrentStatusToRegisteredClients();
                    publishCurrentStatusToRegisteredClients();
                }
            }

        }
    };
}
