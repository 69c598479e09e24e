/*
 * Talks to BritetixSoundRemoteService as a client app would, through Messengers. bindRemoteService
 * returns the service's messenger, send() posts commands whose replyTo is this test's client, and
 * the client's handler records each reply in order. Replies are handled on the main looper, so
 * send() idles it before a test reads them. The tests cover the refusal of an unvalidated app, the
 * start and single binding of MediaPlayerService for commands that need it, and the exit command
 * closing both the player and the app.
 */
package com.ralvelor.britetix.music.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.ralvelor.britetix.music.ServiceConstants;
import com.ralvelor.britetix.music.activities.MainActivity;
import com.ralvelor.britetix.music.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {

	/**
	 * The error text the service puts in its replies while the app has not been validated.
	 */
	private static final String NOT_VALIDATED =
			"Britetix Sound Application has not yet been validated using a Voucher code";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Message> replies = new ArrayList<Message>();
	/**
	 * Replies arrive on the main looper, so they are recorded only when a test idles it.
	 */
	private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Copied, because the looper recycles the message once handleMessage returns, which
			// would clear its fields.
			replies.add(Message.obtain(msg));
		}
	});

	/** Binds the remote service as another app would and sends it one message. */
	private Messenger bindRemoteService() {
		// Each call creates a fresh instance; onBind returns the binder that the caller wraps in a
		// Messenger.
		BritetixSoundRemoteService service = Robolectric.buildService(BritetixSoundRemoteService.class).create().get();
		return new Messenger(service.onBind(new Intent(app, BritetixSoundRemoteService.class)));
	}

	private void send(Messenger service, int... whats) throws Exception {
		for (int what : whats) {
			// Each message carries only its what code and the address for replies.
			Message msg = Message.obtain(null, what);
			msg.replyTo = client;
			service.send(msg);
		}
		// Idles once after all the messages are sent, so commands sent together are handled and
		// answered in one pass.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void refusesAnUnvalidatedAppAndStartsThePlayerForACommand() throws Exception {
		// The player service ran before and has stopped.
		Robolectric.buildService(MediaPlayerService.class).create().destroy();
		Messenger service = bindRemoteService();

		send(service, ServiceConstants.MESSAGE_TYPE_REGISTER_CLIENT);
		assertEquals(1, replies.size());
		assertEquals(ServiceConstants.MESSAGE_TYPE_REGISTER_CLIENT, replies.get(0).what);
		// In both replies of this test, arg1 is 2 and comes with the not-validated message.
		assertEquals(2, replies.get(0).arg1);
		assertEquals(NOT_VALIDATED, replies.get(0).getData().getString(ServiceConstants.EXTRA_ERROR_MESSAGE));

		send(service, ServiceConstants.MESSAGE_TYPE_GET_STATUS);
		// A status command starts the player service and binds it before replying.
		assertEquals(MediaPlayerService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		assertEquals(2, replies.size());
		assertEquals(ServiceConstants.RESULT_GET_APP_STATUS, replies.get(1).what);
		assertEquals(2, replies.get(1).arg1);
		assertEquals(NOT_VALIDATED, replies.get(1).getData().getString(ServiceConstants.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void commandsThatWaitForThePlayerTogetherAreEachAnswered() throws Exception {
		// Creating and then destroying leaves MediaPlayerService not running, so both commands
		// below have to wait for it to start.
		Robolectric.buildService(MediaPlayerService.class).create().destroy();
		send(bindRemoteService(), ServiceConstants.MESSAGE_TYPE_GET_STATUS,
				ServiceConstants.MESSAGE_TYPE_CHECK_SHUFFLE_STATUS);
		// Each command sent while the player starts gets its own reply, in the order sent, over a
		// single binding.
		assertEquals(2, replies.size());
		assertEquals(ServiceConstants.RESULT_GET_APP_STATUS, replies.get(0).what);
		assertEquals(ServiceConstants.MESSAGE_TYPE_CHECK_SHUFFLE_STATUS, replies.get(1).what);
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void exitStopsThePlayerAndClosesTheApp() throws Exception {
		// A running player and a main screen, so exit has both of them to close.
		MediaPlayerService player = AppHost.start(new File("src/test/resources/two_albums.tsv"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		send(bindRemoteService(), ServiceConstants.MESSAGE_TYPE_EXIT_APP);

		assertEquals(ServiceConstants.RESULT_UNREGISTERED, replies.get(0).what);
		assertEquals(1, replies.get(0).arg1);
		assertTrue(shadowOf(player).isStoppedBySelf());
		assertTrue(activity.isFinishing());
	}
}
