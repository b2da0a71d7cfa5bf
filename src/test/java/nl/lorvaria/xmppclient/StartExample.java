/*
 * Logs in on the login screen with the host, service, user, password and port given as -Dlogin.*
 * system properties, defaulting to the stub server. If no activity starts it prints the toast and
 * stops; otherwise it builds MasterView, waits for the roster to arrive, prints each roster item
 * and disconnects.
 */
package nl.lorvaria.xmppclient;

import static nl.lorvaria.xmppclient.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start: logs in on XMPPClient with -Dlogin.* and prints MasterView's roster. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		XMPPClient screen = loginScreen(System.getProperty("login.host", DOMAIN),
				System.getProperty("login.service", DOMAIN), System.getProperty("login.user", "tester"),
				System.getProperty("login.password", "secret"), System.getProperty("login.port", "5222"));
		screen.findViewById(R.id.login).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next == null) {
			System.out.println("Login failed: " + toast());
			return;
		}
		Robolectric.buildActivity(MasterView.class, next).setup();
		// A fixed pause instead of waitFor, because there is nothing to assert; the roster and
		// presences arrive off the main thread and idle then runs what they posted.
		Thread.sleep(2000);
		idle();
		System.out.println("Logged in as " + XMPPClient.myJID + "; the roster tab lists:");
		for (RosterItem item : MasterView.rosterhash.values()) {
			System.out.println("  " + item.getAliasOrJIDResource() + " [" + item.getType() + "] " + item.getStatus());
		}
		XMPPClient.connection.disconnect();
	}
}
