/*
 * Multi-user chat tests. Peer hank joins a room and posts before gina logs in, then gina joins
 * through the dialog that MUCView shows. The test checks the history message, a live message with
 * its nick in the row, a message from the room itself fed straight to MUCView's listener, gina's
 * own sent text and finally a change of room.
 */
package nl.lorvaria.xmppclient;

import static nl.lorvaria.xmppclient.AppDriver.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.*;

import java.lang.reflect.Field;

import org.jivesoftware.smack.*;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MUCTest {
	static final String SERVER = "conference.xmpp.example";

	void join(String room) {
		// Fills whichever dialog was shown last, so it must be called right after MUCView opens
		// its join dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.servername)).setText(SERVER);
		((TextView) dialog.findViewById(R.id.roomname)).setText(room);
		((TextView) dialog.findViewById(R.id.aliasname)).setText("gina");
		dialog.findViewById(R.id.ok).performClick();
	}

	long listed(String nick, String body) {
		// Returns a count rather than a boolean, so the waits can demand exactly one copy and a
		// duplicate row fails.
		return MUCView.mucmessages.stream().filter(m -> m.getFromJID().equals(nick) && m.getMsg().equals(body)).count();
	}

	@Test
	public void joinWithHistoryListSendAndChangeRoom() throws Exception {
		XMPPConnection hank = peer("hank");
		MultiUserChat lounge = new MultiUserChat(hank, "lounge@" + SERVER);
		lounge.join("hank");
		lounge.sendMessage("earlier");
		MasterView mv = login("gina");
		mv.switchTab(2);
		MUCView muc = (MUCView) mv.getLocalActivityManager().getActivity("muc");
		join("lounge");
		// "earlier" was sent before gina joined, so it can only arrive as room history.
		waitFor(() -> listed("hank", "earlier") == 1);
		lounge.sendMessage("now");
		waitFor(() -> listed("hank", "now") == 1);
		ListView list = muc.getListView();
		View row = list.getAdapter().getView(MUCView.mucmessages.size() - 1, null, list);
		assertEquals("hank", text(row, R.id.toplefttext));
		// a message from the room itself has no nick and is listed under the room
		Message fromRoom = new Message(XMPPClient.myJID, Message.Type.groupchat);
		fromRoom.setFrom("lounge@" + SERVER);
		fromRoom.setBody("welcome");
		// Reflection hands the packet straight to MUCView's private listener, without going
		// through the server.
		Field listener = MUCView.class.getDeclaredField("muc_plistener");
		listener.setAccessible(true);
		((PacketListener) listener.get(muc)).processPacket(fromRoom);
		waitFor(() -> listed("lounge@" + SERVER, "welcome") == 1);

		((TextView) muc.findViewById(R.id.sendText)).setText("hi all");
		muc.findViewById(R.id.send).performClick();
		waitFor(() -> listed("gina", "hi all") == 1);

		// a change of room leaves the old one and asks again, with the values remembered
		muc.findViewById(R.id.changeroom).performClick();
		// The dialog comes back filled with the previous room name.
		assertEquals("lounge", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.roomname));
		join("den");
		MultiUserChat den = new MultiUserChat(hank, "den@" + SERVER);
		den.join("hank");
		lounge.sendMessage("gina left");
		den.sendMessage("in the den");
		waitFor(() -> listed("hank", "in the den") == 1);
		// Checked only after the later den message has arrived, so the lounge message had its
		// chance to show up and must be absent once gina has left.
		assertEquals(0, listed("hank", "gina left"));
		hank.disconnect();
		XMPPClient.connection.disconnect();
	}
}
