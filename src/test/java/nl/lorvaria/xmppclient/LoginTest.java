/*
 * Robolectric tests of the login screen against the stub server: a login with TLS required and
 * SASL off, two failures that must leave the user on the screen, and the return to login once
 * MasterView finds the connection gone.
 */
package nl.lorvaria.xmppclient;

import static nl.lorvaria.xmppclient.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Test
	public void tlsAndLegacyLoginOpensMasterViewAndRemembersTheValues() {
		XMPPClient screen = loginScreen(DOMAIN, DOMAIN, "tester", "secret");
		((CheckBox) screen.findViewById(R.id.TLSRequired)).setChecked(true);
		((CheckBox) screen.findViewById(R.id.SASLEnabled)).setChecked(false);
		screen.findViewById(R.id.login).performClick();
		assertEquals(MasterView.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(XMPPClient.connection.isSecureConnection() && XMPPClient.connection.isAuthenticated());
		// A fresh screen reads the saved preferences, so seeing "tester" there proves that login
		// stored the values.
		XMPPClient again = loginScreen();
		assertEquals("tester", text(again.getWindow().getDecorView(), R.id.usernameText));
		XMPPClient.connection.disconnect();
	}

	@Test
	public void nonNumericPortAndWrongPasswordStayOnTheScreen() {
		XMPPClient screen = loginScreen(DOMAIN, DOMAIN, "tester", "secret", "52x2");
		screen.findViewById(R.id.login).performClick();
		// "52x2" fails the port parse, so the only effect is the port-number toast.
		assertEquals(screen.getString(R.string.error_port_must_be_number), toast());
		screen = loginScreen(DOMAIN, DOMAIN, "tester", "wrong");
		screen.findViewById(R.id.login).performClick();
		// The wrong password makes login throw, so no activity is started.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void actionWithTheConnectionGoneReturnsToLogin() {
		MasterView mv = login("tester");
		// Disconnecting behind the app's back means the send below finds no connection.
		XMPPClient.connection.disconnect();
		mv.switchTab(1);
		MessageView mview = (MessageView) mv.getLocalActivityManager().getActivity("messages");
		MessageView.sendText.setText("hello");
		mview.findViewById(R.id.send).performClick();
		assertEquals(mv.getString(R.string.got_disconnected), toast());
		assertEquals(XMPPClient.class.getName(), shadowOf(mview).getNextStartedActivity().getComponent().getClassName());
	}
}
