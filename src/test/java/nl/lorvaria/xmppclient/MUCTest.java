package nl.lorvaria.xmppclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MUCTest {
	static final String SERVER = "conference.xmpp.example";

	void join(Dialog dialog, String room) {
		((TextView) dialog.findViewById(R.id.servername)).setText(SERVER);
		((TextView) dialog.findViewById(R.id.roomname)).setText(room);
		((TextView) dialog.findViewById(R.id.aliasname)).setText("gina");
		dialog.findViewById(R.id.ok).performClick();
	}

	long listed(String nick, String body) {
		return MUCView.mucmessages.stream().filter(m -> m.getFromJID().equals(nick) && m.getMsg().equals(body)).count();
	}

	@Test
	public void joinWithHistoryListSendAndChangeRoom() throws Exception {
		XMPPConnection hank = AppDriver.peer("hank");
		MultiUserChat lounge = new MultiUserChat(hank, "lounge@" + SERVER);
		lounge.join("hank");
		lounge.sendMessage("earlier");
		MasterView mv = AppDriver.login("gina");
		mv.switchTab(2);
		MUCView muc = (MUCView) mv.getLocalActivityManager().getActivity("muc");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("", AppDriver.text(dialog.getWindow().getDecorView(), R.id.roomname));
		join(dialog, "lounge");
		AppDriver.waitFor(() -> listed("hank", "earlier") == 1);
		lounge.sendMessage("now");
		AppDriver.waitFor(() -> listed("hank", "now") == 1);
		ListView list = muc.getListView();
		View row = list.getAdapter().getView(MUCView.mucmessages.size() - 1, null, list);
		assertEquals("hank", AppDriver.text(row, R.id.toplefttext));
		assertTrue(AppDriver.text(row, R.id.toprighttext).matches("\\d+ \\w+, \\d\\d:\\d\\d"));
		// a message from the room itself has no nick and is listed under the room
		Message fromRoom = new Message(XMPPClient.myJID, Message.Type.groupchat);
		fromRoom.setFrom("lounge@" + SERVER);
		fromRoom.setBody("welcome");
		java.lang.reflect.Field listener = MUCView.class.getDeclaredField("muc_plistener");
		listener.setAccessible(true);
		((PacketListener) listener.get(muc)).processPacket(fromRoom);
		AppDriver.waitFor(() -> listed("lounge@" + SERVER, "welcome") == 1);

		((TextView) muc.findViewById(R.id.sendText)).setText("hi all");
		muc.findViewById(R.id.send).performClick();
		Message got;
		do {
			got = lounge.nextMessage(5000);
		} while (!got.getFrom().endsWith("/gina"));
		assertEquals("hi all", got.getBody());

		// a change of room leaves the old one, asks again with the values remembered
		muc.findViewById(R.id.changeroom).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again.isShowing());
		assertEquals("lounge", AppDriver.text(again.getWindow().getDecorView(), R.id.roomname));
		assertEquals("gina", XMPPClient.xmppprefs.getString("aliasname", ""));
		join(again, "den");
		MultiUserChat den = new MultiUserChat(hank, "den@" + SERVER);
		den.join("hank");
		den.sendMessage("in the den");
		lounge.sendMessage("gina left");
		AppDriver.waitFor(() -> listed("hank", "in the den") == 1);
		Thread.sleep(500);
		AppDriver.idle();
		assertEquals(1, listed("hank", "in the den"));
		assertEquals(0, listed("hank", "gina left"));
		hank.disconnect();
		XMPPClient.connection.disconnect();
	}
}
