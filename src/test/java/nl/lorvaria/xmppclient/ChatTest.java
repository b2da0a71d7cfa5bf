package nl.lorvaria.xmppclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	static final String CHRIS = "chris@xmpp.example";
	static final String DORA = "dora@xmpp.example";
	XMPPConnection dora;
	ActivityController<MasterView> controller;
	MasterView mv;
	MessageView messages;

	@Before
	public void chrisChatsWithDora() throws Exception {
		dora = AppDriver.peer("dora");
		XMPPConnection chris = AppDriver.peer("chris");
		AppDriver.befriend(chris, dora, "Dora");
		chris.disconnect();
		controller = AppDriver.start("chris");
		mv = controller.get();
		AppDriver.waitFor(() -> MasterView.rosterhash.containsKey(DORA) && MasterView.rosterhash.containsKey(CHRIS));
		mv.switchTab(1);
		messages = (MessageView) mv.getLocalActivityManager().getActivity("messages");
		mv.switchTab(0);
	}

	@After
	public void logout() {
		dora.disconnect();
		XMPPClient.connection.disconnect();
	}

	View lastRow(View recycled) {
		ListView list = messages.getListView();
		return list.getAdapter().getView(MasterView.messages.size() - 1, recycled, list);
	}

	void receive(XMPPConnection from, String body) throws Exception {
		int count = MasterView.messages.size();
		Message msg = new Message(CHRIS, Message.Type.chat);
		msg.setBody(body);
		from.sendPacket(msg);
		AppDriver.waitFor(() -> MasterView.messages.size() > count);
	}

	@Test
	public void tapContactSendListsTheTextAndTapMessageChangesRecipient() throws Exception {
		RosterView rv = (RosterView) mv.getLocalActivityManager().getActivity("roster");
		ListView roster = rv.getListView();
		int pos = 0;
		while (!((RosterItem) roster.getAdapter().getItem(pos)).getJID().equals(DORA)) pos++;
		roster.performItemClick(null, pos, 0);
		assertEquals(1, mv.getTabHost().getCurrentTab());
		assertEquals("Dora", AppDriver.text(messages.getWindow().getDecorView(), R.id.jidText));

		PacketCollector inbox = dora.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		int count = MasterView.messages.size();
		messages.findViewById(R.id.send).performClick();
		MessageView.sendText.setText("hello :-)");
		messages.findViewById(R.id.send).performClick();
		Message got = (Message) inbox.nextResult(5000);
		assertEquals("hello :-)", got.getBody());
		// the list the adapter reads changes only on the UI thread
		assertEquals(messages.getListView().getCount(), MasterView.messages.size());
		assertNull(inbox.nextResult(500));
		AppDriver.waitFor(() -> MasterView.messages.size() == count + 1);
		View row = lastRow(null);
		assertEquals("Me", AppDriver.text(row, R.id.toplefttext));
		assertEquals(" >> Dora", AppDriver.text(row, R.id.topcentertext));
		assertTrue(AppDriver.text(row, R.id.toprighttext).matches("\\d+ \\w+ \\d\\d:\\d\\d"));
		Spanned body = (Spanned) ((TextView) row.findViewById(R.id.bottomtext)).getText();
		assertEquals(1, body.getSpans(0, body.length(), ImageSpan.class).length);

		// tapping a message makes its sender the recipient
		messages.getListView().performItemClick(null, MasterView.messages.size() - 1, 0);
		assertEquals(CHRIS, MasterView.toJID);
		assertEquals("Me", AppDriver.text(messages.getWindow().getDecorView(), R.id.jidText));
	}

	@Test
	public void incomingChatIsListedWithSoundHighlightAndNotificationWhenNotInFront() throws Exception {
		receive(dora, "hi chris");
		View row = lastRow(null);
		assertEquals("Dora", AppDriver.text(row, R.id.toplefttext));
		assertEquals(MasterView.rosterhash.get(DORA).getColor(), ((TextView) row.findViewById(R.id.toplefttext)).getCurrentTextColor());
		assertTrue(shadowOf(MasterView.soundPool).wasResourcePlayed(R.raw.message));
		TextView tab = (TextView) mv.getTabHost().getTabWidget().getChildAt(1).findViewById(android.R.id.title);
		AppDriver.waitFor(() -> tab.getCurrentTextColor() == mv.getResources().getColor(R.color.app_main_color));

		NotificationManager nm = (NotificationManager) mv.getSystemService(Context.NOTIFICATION_SERVICE);
		MasterView.prefs.edit().putBoolean("cb_vibrate", true).putBoolean("cb_flash", true).commit();
		controller.pause();
		receive(dora, "are you there?");
		AppDriver.waitFor(() -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(DORA, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("are you there?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(n.vibrate);
		assertTrue((n.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
		controller.resume();
		assertEquals(0, shadowOf(nm).size());

		// no notification when the preference is off
		MasterView.prefs.edit().putBoolean("cb_notification", false).commit();
		controller.pause();
		receive(dora, "hello?");
		Thread.sleep(500);
		assertEquals(0, shadowOf(nm).size());
		MasterView.prefs.edit().clear().commit();
	}

	@Test
	public void messageFromAStrangerKeepsTheRecipient() throws Exception {
		receive(dora, "hi");
		View doraRow = lastRow(null);
		XMPPConnection ivan = AppDriver.peer("ivan");
		receive(ivan, "who are you?");
		ivan.disconnect();
		// a row recycled from dora's message keeps no name
		assertEquals("", AppDriver.text(lastRow(doraRow), R.id.toplefttext));
		MasterView.toJID = DORA;
		messages.getListView().performItemClick(null, MasterView.messages.size() - 1, 0);
		assertEquals(DORA, MasterView.toJID);
	}

	@Test
	public void smileyTextsBecomeImagesAtTheirPlace() {
		SmileyParser.init(mv);
		Spanned text = (Spanned) SmileyParser.getInstance().addSmileySpans("a :-) b O:-) c :'(");
		ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(3, spans.length);
		int[][] at = { { 2, 5 }, { 8, 12 }, { 15, 18 } };
		for (int i = 0; i < 3; i++) {
			assertEquals(at[i][0], text.getSpanStart(spans[i]));
			assertEquals(at[i][1], text.getSpanEnd(spans[i]));
		}
	}
}
