package nl.lorvaria.xmppclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	static final String EMIL = "emil@xmpp.example";
	static final String FRED = "fred@xmpp.example";
	XMPPConnection fred;
	PacketCollector fredGets;
	MasterView mv;
	List<Presence> emilSent = new ArrayList<Presence>();

	@Before
	public void emilAndFredStartAsStrangers() throws Exception {
		XMPPConnection emil = AppDriver.peer("emil");
		fred = AppDriver.peer("fred");
		for (XMPPConnection c : new XMPPConnection[] { emil, fred }) {
			for (RosterEntry e : c.getRoster().getEntries()) c.getRoster().removeEntry(e);
		}
		emil.disconnect();
		fred.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
		fredGets = fred.createPacketCollector(new PacketTypeFilter(Presence.class));
		mv = AppDriver.login("emil");
		XMPPClient.connection.addPacketSendingListener(p -> emilSent.add((Presence) p), new PacketTypeFilter(Presence.class));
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

	/** Waits for the next presence of that type from emil to fred. */
	void fredReceives(Presence.Type type) {
		AppDriver.idle();
		Packet p;
		do {
			p = fredGets.nextResult(5000);
		} while (p != null && !(((Presence) p).getType() == type && p.getFrom().startsWith(EMIL)));
		assertTrue("fred got no " + type, p != null);
	}

	AlertDialog askedToAllowFred() throws Exception {
		int shown = ShadowAlertDialog.getShownDialogs().size();
		AppDriver.waitFor(() -> ShadowAlertDialog.getShownDialogs().size() > shown);
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Allow " + FRED + " to see our presence?", shadowOf(ad).getMessage().toString());
		return ad;
	}

	void emilAnswered(Presence.Type type) throws Exception {
		AppDriver.waitFor(() -> emilSent.stream().anyMatch(p -> p.getType() == type && FRED.equals(p.getTo())));
		emilSent.clear();
	}

	@Test
	public void subscribeToAJidAndAllowAnIncomingRequest() throws Exception {
		AppDriver.choose(mv, "Subscribe");
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) shadowOf(ad).getView()).setText(FRED);
		ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		fredReceives(Presence.Type.subscribe);

		fredSends(Presence.Type.subscribe);
		askedToAllowFred().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		fredReceives(Presence.Type.subscribed);
		emilAnswered(Presence.Type.subscribe);

		// fred refuses emil's request: answered, and fred leaves emil's roster
		fredSends(Presence.Type.unsubscribed);
		emilAnswered(Presence.Type.unsubscribed);
		AppDriver.waitFor(() -> XMPPClient.connection.getRoster().getEntry(FRED) == null);
	}

	@Test
	public void refuseARequestAnswerUnsubscribeAndShowPresenceErrors() throws Exception {
		fredSends(Presence.Type.subscribe);
		askedToAllowFred().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		fredReceives(Presence.Type.unsubscribed);

		fredSends(Presence.Type.subscribe);
		askedToAllowFred().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		fredReceives(Presence.Type.subscribed);
		fredSends(Presence.Type.unsubscribe);
		emilAnswered(Presence.Type.unsubscribed);

		Presence error = new Presence(Presence.Type.error);
		error.setError(new XMPPError(XMPPError.Condition.forbidden));
		error.setTo(XMPPClient.myJID);
		fred.sendPacket(error);
		AppDriver.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("forbidden"));
	}

	@Test
	public void preferencesChangeWhatTheCodeDoes() throws Exception {
		AppDriver.choose(mv, "Preferences");
		Intent next = shadowOf((Activity) mv).getNextStartedActivity();
		assertEquals(MyPreferences.class.getName(), next.getComponent().getClassName());
		MyPreferences prefs = Robolectric.buildActivity(MyPreferences.class, next).setup().get();
		((CheckBoxPreference) prefs.findPreference("cb_sound")).setChecked(false);
		Message msg = new Message(EMIL, Message.Type.chat);
		msg.setBody("quiet please");
		int count = MasterView.messages.size();
		fred.sendPacket(msg);
		AppDriver.waitFor(() -> MasterView.messages.size() > count);
		assertFalse(shadowOf(MasterView.soundPool).wasResourcePlayed(R.raw.message));
		MasterView.prefs.edit().clear().commit();
	}

	@Test
	public void aboutShowsVersionAndLinkAndQuitDisconnects() {
		// a title equal in text, though another object, picks its entry
		mv.onOptionsItemSelected(new RoboMenuItem().setTitle(new String("About")));
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("XMPP Client", shadowOf(ad).getTitle().toString());
		String about = ((TextView) ad.findViewById(android.R.id.message)).getText().toString();
		assertTrue(about, about.startsWith("Version 1.0") && about.contains("http://www.client-site.example/"));
		AppDriver.choose(mv, "Quit");
		assertFalse(XMPPClient.connection.isConnected());
		assertTrue(mv.isFinishing());
	}
}
