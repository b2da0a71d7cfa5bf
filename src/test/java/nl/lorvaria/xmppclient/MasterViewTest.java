/*
 * MasterView tests for the options menu, presence subscriptions and file transfers. Before each
 * test peer fred logs in with manual subscriptions and emil logs in through the app; a sending
 * listener then records every presence emil's connection sends. The subscription test drives
 * requests both ways and checks each answer emil sends to fred. The other tests check that the
 * preference screen silences the sound, the About dialog and Quit, that an offered file is saved
 * under downloads, and that the sendfile menu entry sends a picture.
 */
package nl.lorvaria.xmppclient;

import static nl.lorvaria.xmppclient.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import java.io.*;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.*;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.*;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

/** MasterView's menu, subscriptions and file transfers: emil logs in with fred online. */
@RunWith(RobolectricTestRunner.class)
public class MasterViewTest {
	static final String EMIL = "emil@xmpp.example";
	static final String FRED = "fred@xmpp.example";
	XMPPConnection fred;
	MasterView mv;
	/**
	 * Filled by the sending listener, so the test sees exactly what emil's client sends, not what
	 * the server delivers.
	 */
	List<Presence> emilsPresences = new ArrayList<Presence>();

	@Before
	public void emilLogsInWithFredOnline() throws Exception {
		fred = peer("fred");
		// In manual mode fred's roster does not answer subscribe requests by itself, so only the
		// presences the test sends reach emil.
		fred.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
		mv = login("emil");
		// Added after login, so only the presences sent from then on are recorded.
		XMPPClient.connection.addPacketSendingListener(p -> emilsPresences.add((Presence) p), new PacketTypeFilter(Presence.class));
	}

	@After
	public void logout() {
		fred.disconnect();
		XMPPClient.connection.disconnect();
	}

	void fredSends(Presence.Type type) {
		Presence p = new Presence(type);
		p.setTo(EMIL);
		fred.sendPacket(p);
	}

	/**
	 * Waits for each type in turn, addressed to fred, then clears the list so a later check cannot
	 * match presences from an earlier step; the order within one call is not checked.
	 */
	void emilSent(Presence.Type... types) throws Exception {
		for (Presence.Type type : types) {
			waitFor(() -> emilsPresences.stream().anyMatch(p -> p.getType() == type && FRED.equals(p.getTo())));
		}
		emilsPresences.clear();
	}

	void answerFred(int button) throws Exception {
		// Counts the dialogs first, so a dialog already shown cannot satisfy the wait.
		int shown = ShadowAlertDialog.getShownDialogs().size();
		waitFor(() -> ShadowAlertDialog.getShownDialogs().size() > shown);
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Allow " + FRED + " to see our presence?", shadowOf(ad).getMessage().toString());
		ad.getButton(button).performClick();
	}

	@Test
	public void subscribeAllowOrRefuseRequestsAnswerUnsubscribesAndShowPresenceErrors() throws Exception {
		choose(mv, "Subscribe");
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) shadowOf(ad).getView()).setText(FRED);
		ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		emilSent(Presence.Type.subscribe);

		fredSends(Presence.Type.subscribe);
		answerFred(AlertDialog.BUTTON_POSITIVE);
		// Allowing the request answers subscribed and also subscribes back to fred.
		emilSent(Presence.Type.subscribed, Presence.Type.subscribe);
		fredSends(Presence.Type.unsubscribe);
		emilSent(Presence.Type.unsubscribed);
		fredSends(Presence.Type.unsubscribed);
		// An unsubscribed from fred is answered with unsubscribed as well, and fred's roster entry
		// then disappears.
		emilSent(Presence.Type.unsubscribed);
		waitFor(() -> XMPPClient.connection.getRoster().getEntry(FRED) == null);

		fredSends(Presence.Type.subscribe);
		answerFred(AlertDialog.BUTTON_NEGATIVE);
		// Refusing the request answers unsubscribed.
		emilSent(Presence.Type.unsubscribed);

		Presence error = new Presence(Presence.Type.error);
		error.setError(new XMPPError(XMPPError.Condition.forbidden));
		error.setTo(XMPPClient.myJID);
		fred.sendPacket(error);
		// The condition of an error presence shows up in a toast.
		waitFor(() -> toast().contains("forbidden"));
	}

	@Test
	public void preferencesChangeWhatTheCodeDoes() throws Exception {
		choose(mv, "Preferences");
		Intent next = shadowOf((Activity) mv).getNextStartedActivity();
		assertEquals(MyPreferences.class.getName(), next.getComponent().getClassName());
		MyPreferences prefs = Robolectric.buildActivity(MyPreferences.class, next).setup().get();
		((CheckBoxPreference) prefs.findPreference("cb_sound")).setChecked(false);
		receive(fred, "quiet please");
		assertFalse(shadowOf(MasterView.soundPool).wasResourcePlayed(R.raw.message));
	}

	@Test
	public void aboutShowsVersionAndLinkAndQuitDisconnects() {
		// a title equal in text, though another object, picks its entry
		mv.onOptionsItemSelected(new RoboMenuItem().setTitle(new String("About")));
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("XMPP Client", shadowOf(ad).getTitle().toString());
		String about = ((TextView) ad.findViewById(android.R.id.message)).getText().toString();
		assertTrue(about, about.startsWith("Version 1.0") && about.contains("http://www.client-site.example/"));
		choose(mv, "Quit");
		assertFalse(XMPPClient.connection.isConnected());
		assertTrue(mv.isFinishing());
	}

	@Test
	public void offeredFileIsSavedUnderDownloadsWithItsLastNameSegment() throws Exception {
		byte[] bytes = "a file for emil".getBytes();
		new FileTransferManager(fred).createOutgoingFileTransfer(XMPPClient.myJID)
				.sendStream(new ByteArrayInputStream(bytes), "notes/for-emil.txt", bytes.length, "notes");
		File saved = new File(Environment.getExternalStorageDirectory(), "xmppclient/downloads5/for-emil.txt");
		// Waits on the length because the transfer is written outside the test thread.
		waitFor(() -> saved.length() == bytes.length);
		assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void sendfileMenuSendsThePictureToUser() throws Exception {
		XMPPConnection user = peer("user");
		File received = File.createTempFile("received", ".png");
		new FileTransferManager(user).addFileTransferListener(request -> {
			try {
				request.accept().recieveFile(received);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// 20000 bytes from a fixed seed of 7, so the content is the same on every run; they are
		// written at the root of external storage under the name the sendfile entry sends to peer
		// user.
		byte[] bytes = new byte[20000];
		new java.util.Random(7).nextBytes(bytes);
		Files.write(new File(Environment.getExternalStorageDirectory(), "android_slotjes2.png").toPath(), bytes);
		choose(mv, "sendfile");
		waitFor(() -> received.length() == bytes.length);
		assertArrayEquals(bytes, Files.readAllBytes(received.toPath()));
		user.disconnect();
	}
}
