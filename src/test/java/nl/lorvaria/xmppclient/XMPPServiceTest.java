/*
 * Tests XMPPService against the stub server with one peer, contact. A creation listener shows that
 * connecting happens off the test thread, then the test checks the PRESENCE and MESSAGE broadcasts
 * for what contact sends, the service's sendMessage and setStatus as contact sees them, its
 * roster, and that destroying the service takes it offline and empties that roster.
 */
package nl.lorvaria.xmppclient;

import static nl.lorvaria.xmppclient.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.jivesoftware.smack.*;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class XMPPServiceTest {
	static final String SERVICE = "username_placeholder@xmpp.example";

	boolean broadcast(String action, String key, String value) {
		// Compares value.equals(extra), so an intent without that extra counts as no match.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> i.getAction().equals("nl.lorvaria.xmppclient." + action) && value.equals(i.getStringExtra(key)));
	}

	@Test
	public void serviceConnectsBroadcastsSendsAndDisconnects() throws Exception {
		XMPPConnection contact = peer("contact");
		PacketCollector inbox = contact.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		Thread[] connecting = new Thread[1];
		// Records the thread that creates the connection, so the test can tell it apart from its
		// own thread.
		ConnectionCreationListener heard = c -> connecting[0] = Thread.currentThread();
		XMPPConnection.addConnectionCreationListener(heard);
		ServiceController<XMPPService> controller = Robolectric.buildService(XMPPService.class).create().bind();
		XMPPService service = controller.get();
		// connecting and logging in run off the main thread
		waitFor(() -> "XMPP connection started ...".equals(toast()));
		XMPPConnection.removeConnectionCreationListener(heard);
		assertNotSame(Thread.currentThread(), connecting[0]);

		// Once contact adds the service to its roster, the service's presence becomes visible,
		// which the next wait relies on.
		contact.getRoster().createEntry(SERVICE, null, null);
		waitFor(() -> contact.getRoster().getPresence(SERVICE).isAvailable());
		Presence away = new Presence(Presence.Type.available, null, 0, Presence.Mode.away);
		// Sent to the full JID with resource Smack, which must come back as the broadcast's
		// resource extra.
		away.setTo(SERVICE + "/Smack");
		contact.sendPacket(away);
		waitFor(() -> broadcast("PRESENCE", "state", "away") && broadcast("PRESENCE", "resource", "Smack"));
		Message chat = new Message(SERVICE, Message.Type.chat);
		chat.setBody("hello service");
		contact.sendPacket(chat);
		waitFor(() -> broadcast("MESSAGE", "message", "hello service"));
		assertTrue(broadcast("MESSAGE", "jid", "contact@xmpp.example"));

		service.sendMessage("hello contact");
		assertEquals("hello contact", ((Message) inbox.nextResult(5000)).getBody());
		service.setStatus("out for lunch");
		waitFor(() -> "out for lunch".equals(contact.getRoster().getPresence(SERVICE).getStatus()));
		assertTrue(service.getRoster().contains("contact@xmpp.example"));

		// Destroying the service must take it offline for contact and leave its roster empty.
		controller.destroy();
		waitFor(() -> !contact.getRoster().getPresence(SERVICE).isAvailable());
		assertTrue(service.getRoster().isEmpty());
		contact.disconnect();
	}
}
