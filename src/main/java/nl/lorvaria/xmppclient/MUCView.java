/*
 * Runs one multi-user chat room over the connection shared through MasterView. onCreate shows
 * MUCDialog, and its OK calls initMUC. initMUC builds the room JID, wires the send and change-room
 * buttons, registers a groupchat listener and joins with up to 25 history messages. Each incoming
 * message goes through a refreshMUC task, whose onPostExecute appends it to the static mucmessages
 * list on the UI thread and refreshes the list. Change room removes the listener, shows the dialog
 * again and leaves, and the next OK runs initMUC again.
 */
package nl.lorvaria.xmppclient;

import android.app.ListActivity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class MUCView extends ListActivity {

	private static final String TAG = "MUCView";
	String myJID;
	XMPPConnection connection;
	/**
	 * This list is static, so messages survive room changes and new activity instances. Entries
	 * are added only in refreshMUC.onPostExecute.
	 */
	public static ArrayList<MessageItem> mucmessages = new ArrayList<MessageItem>();
	private Button sendBT;
	private Button roomBT;
	private EditText sendText;
	private MessageAdapter muc_adapter;
	private MUCDialog mDialog;
	private PacketListener muc_plistener;
	private MultiUserChat muc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate called");
		setContentView(R.layout.mucview);

		// initMUC uses this connection, so it must be set before the dialog's OK is pressed.
		connection = MasterView.connection;
		myJID = MasterView.myJID;

		// Nothing about the room is set up until the dialog calls back initMUC.
		mDialog = new MUCDialog(this);
		mDialog.show();
	}

	public void initMUC(String server, String room, String roomalias) {

		// Each call makes a new adapter over the same static list, so messages from earlier rooms
		// stay listed.
		muc_adapter = new MessageAdapter(this, R.layout.mucmessage_item,
				mucmessages);
		setListAdapter(muc_adapter);

		sendText = (EditText) findViewById(R.id.sendText);
		String roomjid = room + "@" + server;

		Log.d(TAG, "conference jid: " + roomjid);
		// Each call replaces the muc field. The click handlers read the field when clicked, so
		// they always act on the newest room.
		muc = new MultiUserChat(connection, roomjid);

		sendBT = (Button) findViewById(R.id.send);
		sendBT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					muc.sendMessage(sendText.getText().toString());
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					// a send that fails, e.g. on a lost connection, keeps the text in the field
					return;
				}
				sendText.setText("");
				sendText.requestFocus();
			}
		});

		roomBT = (Button) findViewById(R.id.changeroom);
		// The listener is removed first so no more groupchat packets are handled. The dialog is
		// shown before leave, so an exception in leave is only logged and the dialog stays open.
		roomBT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					connection.removePacketListener(muc_plistener);
					mDialog.show();
					muc.leave();
				} catch (Exception e) {
					Log.d(TAG, "change room failed");
					Log.d(TAG, e.toString());
				}
			}
		});
		
		// The filter checks only the message type, so it takes groupchat messages from any room on
		// the connection.
		PacketFilter mucfilter = new MessageTypeFilter(Message.Type.groupchat);
		muc_plistener = new PacketListener() {
			public void processPacket(Packet packet) {
				// The sound plays for every groupchat packet, including ones without a body.
				MasterView.playSound(MasterView.soundMsg);
				Message message = (Message) packet;
				if (message.getBody() != null) {
					// Room messages come from "room@server/nick"; the part after the slash is the
					// sender's nick. A message from the room itself, with no slash, shows the room.
					String[] roommem = message.getFrom().split("/", 2);
					String sender = roommem.length > 1 ? roommem[1] : roommem[0];
					Log.d(TAG, "Got text [" + message.getBody() + "] from ["
							+ sender + "]");
					// processPacket runs on Smack's thread; the task moves the list change to the
					// UI thread. myJID is stored as the recipient.
					new refreshMUC().execute(new String[] { sender, myJID,
							message.getBody() });

				}
			}
		};
		connection.addPacketListener(muc_plistener, mucfilter);

		try {
			// joining room
			DiscussionHistory history = new DiscussionHistory();
			// Up to 25 earlier room messages are requested. They reach the listener like new ones,
			// so each plays the sound and is stamped with the time it is shown.
			history.setMaxStanzas(25);
			// A failed join is only logged; the send button and listener above stay set up, and the
			// listener is in place before the room sends its history.
			muc.join(roomalias, "", history, SmackConfiguration.getPacketReplyTimeout());
		} catch (XMPPException e1) {
			Log.e(TAG, e1.toString());
		}
	}

	public void onResume() {
		Log.d(TAG, "onResume called");
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause called");
		super.onPause();
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart called");
		super.onStart();
	}

	@Override
	public void onRestart() {
		Log.d(TAG, "onreStart called");
		super.onRestart();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop called");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy called");
		// Only when connected is the listener removed and the connection closed. That connection
		// is the same object as MasterView.connection, so it is closed for all its users.
		if (connection != null && connection.isConnected()) {
			connection.removePacketListener(muc_plistener);
			connection.disconnect();
		} else {
			Log.d(TAG, "null connection");
		}
		muc = null;
		super.onDestroy();
	}

	/**
	 * The parent is cast to MasterView. refreshMUC calls this inside a try, so a failed cast or a
	 * null parent is only logged there.
	 */
	public void switchTabInActivity(int indexTabToSwitchTo) {
		MasterView parent = (MasterView) getParent();
		parent.highlightTab(indexTabToSwitchTo);
	}

	/**
	 * Because getView is overridden, each row uses the layout inflated below, not the resource
	 * passed to the constructor.
	 */
	private class MessageAdapter extends ArrayAdapter<MessageItem> {

		private static final String TAG = "MessageAdapter";
		private ArrayList<MessageItem> items;

		public MessageAdapter(Context context, int textViewResourceId,
				ArrayList<MessageItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused, and each text view found is set again, so no old values
			// remain.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.message_item, null);
			}
			MessageItem mi = items.get(position);
			if (mi != null) {
				String fji = mi.getFromJID();

				TextView tlt = (TextView) v.findViewById(R.id.toplefttext);
				if (tlt != null) {
					tlt.setText(fji);
				}
				TextView trt = (TextView) v.findViewById(R.id.toprighttext);
				if (trt != null) {
					// The pattern gives the day without a leading zero, a short month name and the
					// 24-hour time.
					trt.setText(mi.getDateFormat("d MMM, HH:mm"));
				}
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				if (bt != null) {
					bt.setText(mi.getMsg());
				}
			} else {
				Log.d(TAG, "Message is null");
			}
			return v;
		}
	}

	/**
	 * doInBackground only copies sender, recipient and body into fields; onPostExecute on the UI
	 * thread builds the MessageItem. If fewer than three arguments are passed, the error is logged
	 * and the missing fields stay null.
	 */
	public class refreshMUC extends AsyncTask<String, String, String> {

		private static final String TAG = "refreshMUC<async>";
		private String fromJID;
		private String toJID;
		private String body;

		protected String doInBackground(String... arg) {
			try {
				fromJID = arg[0];
				toJID = arg[1];
				body = arg[2];

			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			return "";
		}

		@Override
		protected void onPostExecute(String arg0) {
			try {
				mucmessages.add(new MessageItem(fromJID, toJID, body));
				muc_adapter.notifyDataSetChanged();
				// The list scrolls to the newest row, then tab index 2 is highlighted.
				setSelection(mucmessages.size() - 1);
				switchTabInActivity(2);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}
}
