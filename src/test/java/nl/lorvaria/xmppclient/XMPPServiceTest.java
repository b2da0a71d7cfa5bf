package nl.lorvaria.xmppclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class XMPPServiceTest {
	static final String SERVICE = "username_placeholder@xmpp.example";
	static final String CONTACT = "contact@xmpp.example";
	List<Intent> broadcasts = new ArrayList<Intent>();

	boolean broadcast(String action, String key, String value) {
		return broadcasts.stream().anyMatch(i -> i.getAction().equals(action) && value.equals(i.getStringExtra(key)));
	}

	@Test
	public void serviceConnectsBroadcastsSendsAndDisconnects() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		};
		IntentFilter filter = new IntentFilter("nl.lorvaria.xmppclient.MESSAGE");
		filter.addAction("nl.lorvaria.xmppclient.PRESENCE");
		app.registerReceiver(receiver, filter);
		XMPPConnection contact = AppDriver.peer("contact");
		PacketCollector inbox = contact.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		List<Thread> connecting = new ArrayList<Thread>();
		ConnectionCreationListener heard = c -> connecting.add(Thread.currentThread());
		XMPPConnection.addConnectionCreationListener(heard);
		ServiceController<XMPPService> controller = Robolectric.buildService(XMPPService.class).create().bind();
		XMPPService service = controller.get();
		// connecting and logging in run off the main thread
		AppDriver.waitFor(() -> "XMPP connection started ...".equals(ShadowToast.getTextOfLatestToast()));
		XMPPConnection.removeConnectionCreationListener(heard);
		assertNotSame(Thread.currentThread(), connecting.get(0));

		// a subscription request comes from the bare JID: no resource
		contact.getRoster().createEntry(SERVICE, null, null);
		AppDriver.waitFor(() -> broadcasts.stream().anyMatch(i -> "subscribe".equals(i.getStringExtra("type"))
				&& CONTACT.equals(i.getStringExtra("jid")) && "".equals(i.getStringExtra("resource"))));
		AppDriver.waitFor(() -> contact.getRoster().getPresence(SERVICE).isAvailable());

		Presence away = new Presence(Presence.Type.available, null, 0, Presence.Mode.away);
		away.setTo(SERVICE + "/Smack");
		contact.sendPacket(away);
		AppDriver.waitFor(() -> broadcasts.stream().anyMatch(i -> "away".equals(i.getStringExtra("state"))
				&& "available".equals(i.getStringExtra("type")) && "Smack".equals(i.getStringExtra("resource"))));

		Message chat = new Message(SERVICE, Message.Type.chat);
		chat.setBody("hello service");
		contact.sendPacket(chat);
		AppDriver.waitFor(() -> broadcast("nl.lorvaria.xmppclient.MESSAGE", "message", "hello service"));
		assertTrue(broadcast("nl.lorvaria.xmppclient.MESSAGE", "jid", CONTACT));

		service.sendMessage("hello contact");
		assertEquals("hello contact", ((Message) inbox.nextResult(5000)).getBody());
		service.setStatus("out for lunch");
		AppDriver.waitFor(() -> "out for lunch".equals(contact.getRoster().getPresence(SERVICE).getStatus()));
		assertTrue(service.getRoster().contains(CONTACT));

		controller.destroy();
		AppDriver.waitFor(() -> !contact.getRoster().getPresence(SERVICE).isAvailable());
		// without a connection nothing is sent
		service.sendMessage("anyone?");
		service.setStatus("gone");
		assertTrue(service.getRoster().isEmpty());
		assertNull(inbox.nextResult(500));
		contact.getRoster().removeEntry(contact.getRoster().getEntry(SERVICE));
		contact.disconnect();
	}
}
