package nl.lorvaria.xmppclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives the app as a user does against the stubs server, and logs in Smack peers there. */
class AppDriver {
	static final String DOMAIN = "xmpp.example";

	/** Types the values into the login screen, presses Login and returns the screen. */
	static XMPPClient typeLogin(String user, String password, String port, boolean tls, boolean sasl) {
		XMPPClient screen = Robolectric.buildActivity(XMPPClient.class).setup().get();
		type(screen, R.id.hostText, DOMAIN);
		type(screen, R.id.portText, port);
		type(screen, R.id.serviceText, DOMAIN);
		type(screen, R.id.usernameText, user);
		type(screen, R.id.passwordText, password);
		((CheckBox) screen.findViewById(R.id.TLSRequired)).setChecked(tls);
		((CheckBox) screen.findViewById(R.id.SASLEnabled)).setChecked(sasl);
		screen.findViewById(R.id.login).performClick();
		return screen;
	}

	/** Logs in through the login screen and starts the MasterView that it opens. */
	static ActivityController<MasterView> start(String user) {
		XMPPClient screen = typeLogin(user, "secret", "5222", false, true);
		Intent next = shadowOf(screen).getNextStartedActivity();
		ActivityController<MasterView> mv = Robolectric.buildActivity(MasterView.class, next).setup();
		idle();
		return mv;
	}

	static MasterView login(String user) {
		return start(user).get();
	}

	/** Picks the options menu entry with that title, as the menu key and a tap do. */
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

	/** Subscribes a and b to each other, b under the alias given in a's roster. */
	static void befriend(XMPPConnection a, XMPPConnection b, String alias) throws Exception {
		String bJid = StringUtils.parseBareAddress(b.getUser());
		a.getRoster().createEntry(bJid, alias, null);
		b.getRoster().createEntry(StringUtils.parseBareAddress(a.getUser()), null, null);
		waitFor(() -> a.getRoster().getEntry(bJid) != null
				&& a.getRoster().getEntry(bJid).getType() == RosterPacket.ItemType.both);
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most 15 seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue("condition not met in time", condition.getAsBoolean());
	}
}
