package nl.lorvaria.xmppclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void loginOpensMasterViewAndRemembersTheValues() throws Exception {
		MasterView mv = AppDriver.login("tester");
		assertTrue(XMPPClient.connection.isAuthenticated());
		assertEquals("tester@xmpp.example/Smack", XMPPClient.myJID);
		assertEquals("tester@xmpp.example", MasterView.myBareJID);
		assertEquals("Smack", MasterView.myResource);
		XMPPClient again = org.robolectric.Robolectric.buildActivity(XMPPClient.class).setup().get();
		assertEquals("tester", ((android.widget.TextView) again.findViewById(R.id.usernameText)).getText().toString());
		XMPPClient.connection.disconnect();
		mv.finish();
	}

	@Test
	public void tlsRequiredAndLegacyAuthLogIn() throws Exception {
		XMPPClient screen = AppDriver.typeLogin("tester", "secret", "5222", true, false);
		assertEquals(MasterView.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(XMPPClient.connection.isSecureConnection());
		XMPPClient.connection.disconnect();
	}

	@Test
	public void nonNumericPortAndWrongPasswordStayOnTheScreen() {
		XMPPClient screen = AppDriver.typeLogin("tester", "secret", "52x2", false, true);
		assertEquals(screen.getString(R.string.error_port_must_be_number), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		screen = AppDriver.typeLogin("tester", "wrong", "5222", false, true);
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void actionWithTheConnectionGoneReturnsToLogin() throws Exception {
		MasterView mv = AppDriver.login("tester");
		XMPPClient.connection.disconnect();
		mv.switchTab(1);
		MessageView mview = (MessageView) mv.getLocalActivityManager().getActivity("messages");
		MessageView.sendText.setText("hello");
		mview.findViewById(R.id.send).performClick();
		assertEquals(mv.getString(R.string.got_disconnected), ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(mview).getNextStartedActivity();
		assertEquals(XMPPClient.class.getName(), next.getComponent().getClassName());
	}
}
