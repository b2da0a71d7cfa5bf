package nl.lorvaria.xmppclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.*;
import org.jivesoftware.smack.packet.Message;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Drives the app as a user does against the stubs server, and logs in Smack peers there. */
class AppDriver {
	static final String DOMAIN = "xmpp.example";

	/** Types host, service, user, password and port, as far as given. */
	static XMPPClient loginScreen(String... values) {
		XMPPClient screen = Robolectric.buildActivity(XMPPClient.class).setup().get();
		int[] fields = { R.id.hostText, R.id.serviceText, R.id.usernameText, R.id.passwordText, R.id.portText };
		for (int i = 0; i < values.length; i++) type(screen, fields[i], values[i]);
		return screen;
	}

	static ActivityController<MasterView> start(String user) {
		XMPPClient screen = loginScreen(DOMAIN, DOMAIN, user, "secret");
		screen.findViewById(R.id.login).performClick();
		ActivityController<MasterView> mv = Robolectric.buildActivity(MasterView.class, shadowOf(screen).getNextStartedActivity()).setup();
		idle();
		return mv;
	}

	static MasterView login(String user) {
		return start(user).get();
	}

	/** Picks the options menu entry with that title. */
	static void choose(MasterView mv, String title) {
		Menu menu = new PopupMenu(mv, null).getMenu();
		mv.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) mv.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
		}
	}

	static XMPPConnection peer(String user) throws Exception {
		XMPPConnection peer = new XMPPConnection(new ConnectionConfiguration(DOMAIN, 5222, DOMAIN));
		peer.connect();
		peer.login(user, "secret");
		return peer;
	}

	/** Sends a chat from that peer to the logged-in user and waits until MasterView lists it. */
	static void receive(XMPPConnection from, String body) throws Exception {
		int count = MasterView.messages.size();
		Message msg = new Message(XMPPClient.myBareJID, Message.Type.chat);
		msg.setBody(body);
		from.sendPacket(msg);
		waitFor(() -> MasterView.messages.size() > count);
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most 15 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue("condition not met in time", condition.getAsBoolean());
	}
}
