package nl.lorvaria.xmppclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric: the launcher XMPPClient, with the login values from
 * -Dlogin.host, .port, .service, .user and .password (a stubs account by default), then prints
 * what MasterView's roster tab lists. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		XMPPClient screen = Robolectric.buildActivity(XMPPClient.class).setup().get();
		AppDriver.type(screen, R.id.hostText, System.getProperty("login.host", AppDriver.DOMAIN));
		AppDriver.type(screen, R.id.portText, System.getProperty("login.port", "5222"));
		AppDriver.type(screen, R.id.serviceText, System.getProperty("login.service", AppDriver.DOMAIN));
		AppDriver.type(screen, R.id.usernameText, System.getProperty("login.user", "tester"));
		AppDriver.type(screen, R.id.passwordText, System.getProperty("login.password", "secret"));
		screen.findViewById(R.id.login).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next == null) {
			System.out.println("Login failed: " + ShadowToast.getTextOfLatestToast());
			return;
		}
		MasterView mv = Robolectric.buildActivity(MasterView.class, next).setup().get();
		Thread.sleep(2000);
		AppDriver.idle();
		System.out.println("Logged in as " + XMPPClient.myJID + "; the roster tab lists:");
		ListAdapter roster = ((RosterView) mv.getLocalActivityManager().getActivity("roster")).getListAdapter();
		for (int i = 0; i < roster.getCount(); i++) {
			RosterItem item = (RosterItem) roster.getItem(i);
			System.out.println("  " + item.getAliasOrJIDResource() + " [" + item.getType() + "] " + item.getStatus());
		}
		XMPPClient.connection.disconnect();
	}
}
