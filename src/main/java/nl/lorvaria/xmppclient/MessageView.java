/*
 * Shows the one-to-one chat log kept in MasterView's static list and sends messages to
 * MasterView.toJID. onCreate copies the shared state from MasterView statics, binds the adapter,
 * wires the send button and registers a receiver for REFRESH_MESSAGES broadcasts. A send runs in a
 * sendMessage task, which adds the message to the list on the UI thread, refreshes the display
 * through refreshMessages and then sends a chat packet. Tapping a row makes its sender the
 * recipient when the roster knows that sender. If the connection is down or not authenticated,
 * reconnect opens the login screen.
 */
package nl.lorvaria.xmppclient;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class MessageView extends ListActivity {

	private static final String TAG = "MessageView";
	/**
	 * This flag is copied from MasterView in onCreate. onPause and onResume change only this copy,
	 * not MasterView's field.
	 */
	boolean isInFront;
	static int me_color;
	public static String myJID;
	public static String myBareJID;
	public static ArrayList<Integer> jidcolor;
	/**
	 * This is the same list object as MasterView.messages, so items added elsewhere appear after a
	 * refresh.
	 */
	ArrayList<MessageItem> messages;
	HashMap<String, RosterItem> rosterhash;
	XMPPConnection connection;
	public updaterBroadcastReceiver m_bc_receiver;
	private Button sendBT;
	private TextView jidText;
	/**
	 * sendText is static, so it refers to the input of the most recently created instance.
	 */
	public static EditText sendText;
	private MessageAdapter m_adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate called");
		setContentView(R.layout.messages);

		connection = MasterView.connection;
		messages = MasterView.messages;
		rosterhash = MasterView.rosterhash;
		myJID = MasterView.myJID;
		myBareJID = MasterView.myBareJID;
		isInFront = MasterView.isInFront;
		jidcolor = MasterView.jidcolor;
		me_color = MasterView.me_color;
		m_adapter = new MessageAdapter(this, R.layout.message_item, messages);
		setListAdapter(m_adapter);
		sendText = (EditText) findViewById(R.id.sendText);
		jidText = (TextView) findViewById(R.id.jidText);
		displayToJID(MasterView.toJID);
		sendBT = (Button) findViewById(R.id.send);
		sendBT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String msg = sendText.getText().toString();
				// Empty input does nothing. If the connection is down or not authenticated, the
				// text is kept and the login screen opens instead.
				if (!msg.equals("")) {
					if ((connection != null) && (connection.isConnected())
							&& connection.isAuthenticated()) {
						new sendMessage().execute(new String[] { MasterView.toJID, msg });
						// The field is cleared as soon as the task is queued, before the send has
						// run.
						sendText.setText("");
						sendText.requestFocus();
					} else {
						reconnect();
					}
				}
			}
		});

		// register broadcastReceiver
		m_bc_receiver = new updaterBroadcastReceiver();
		// Broadcasts are handled from here until the receiver is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter(
				"nl.lorvaria.xmppclient.REFRESH_MESSAGES");
		registerReceiver(m_bc_receiver, filter);
		// The first refresh scrolls to the last stored message.
		new refreshMessages().execute(new Void[] {});
		// SmileyParser is set up during onCreate, before any row is drawn. If the smiley step
		// fails, a row falls back to plain text.
		SmileyParser.init(this);

		sendText.requestFocus();
	}

	public void reconnect() {
		Log.e(TAG, "connection lost; login again.");
		Toast.makeText(this, getString(R.string.got_disconnected),
				Toast.LENGTH_LONG).show();

		// create the intent so we can start
		// our XMPPClient login activity
		Intent ri = new Intent(this, XMPPClient.class);

		// Start the activity
		startActivity(ri);
		// finish removes this screen, leaving the login activity in front.
		this.finish();
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

	}

	public void onPause() {
		isInFront = false;
		super.onPause();
	}

	/**
	 * MasterView.toJID is read again each time the screen returns.
	 */
	public void onResume() {
		super.onResume();
		isInFront = true;
		displayToJID(MasterView.toJID);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(m_bc_receiver);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The tapped row's sender becomes the recipient. Own messages carry myBareJID, which takes
		// effect only if it is in the roster.
		MessageItem mi = messages.get(position);
		displayToJID(mi.getFromJID());
	}

	public void switchTabInActivity(int indexTabToSwitchTo) {
		MasterView parent = (MasterView) getParent();
		if (parent != null) {
			parent.highlightTab(indexTabToSwitchTo);
		}
	}

	/**
	 * Only a JID found in rosterhash becomes MasterView.toJID and changes the header. An unknown
	 * JID is only logged, but the input still gets focus.
	 */
	private void displayToJID(String jid) {
		if (jid != null) {
			if (rosterhash.containsKey(jid)) {
				RosterItem ri = rosterhash.get(jid);
				jidText.setText(ri.getAliasOrJID());
				jidText.setTextColor(ri.getColor());
				ImageView icon = (ImageView) findViewById(R.id.sendto_icon);
				Bitmap avatar = ri.getAvatar();
				if (avatar != null) {
					icon.setImageBitmap(avatar);
				} else {
					// Without an avatar, the platform's online icon is shown.
					icon.setImageResource(android.R.drawable.presence_online);
				}
				MasterView.toJID = jid;
			} else {
				Log.w(TAG, "jid " + jid + " not found in rosterhash");
			}
			sendText.requestFocus();
		} else {
			Log.e(TAG, "empty jid; sendto not set");
		}
	}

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
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.message_item, null);
			}
			MessageItem mi = items.get(position);
			if (mi != null) {
				TextView tlt = (TextView) v.findViewById(R.id.toplefttext);
				TextView tct = (TextView) v.findViewById(R.id.topcentertext);
				RosterItem fri = null;
				RosterItem tri = null;
				// Names from the roster are applied after the "Me" labels, so an own bare JID
				// found in the roster shows its alias instead. Both labels start empty, so a recycled
				// row keeps no old label when neither case matches.
				tlt.setText("");
				tct.setText("");
				if (mi.getFromJID().equals(myBareJID)) {
					tlt.setText("Me");
					tlt.setTextColor(me_color);
				}
				if (mi.getToJID().equals(myBareJID)) {
					tct.setText(" >> Me");
					tct.setTextColor(me_color);
				}
				if (rosterhash.containsKey(mi.getFromJID())) {
					fri = rosterhash.get(mi.getFromJID());
				}
				if (rosterhash.containsKey(mi.getToJID())) {
					tri = rosterhash.get(mi.getToJID());
				}
				if (tlt != null) {
					if (fri != null) {
						tlt.setText(fri.getAliasOrJID());
						tlt.setTextColor(fri.getColor());
					}
				}
				if (tct != null) {
					if (tri != null) {
						tct.setText(" >> " + tri.getAliasOrJID());
						tct.setTextColor(tri.getColor());
					}
				}
				TextView trt = (TextView) v.findViewById(R.id.toprighttext);
				if (trt != null) {
					// The pattern gives the day without a leading zero, a short month name and the
					// 24-hour time.
					trt.setText(mi.getDateFormat("d MMM HH:mm"));
				}
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				if (bt != null) {

					try {
						SpannableStringBuilder buf = new SpannableStringBuilder();
						SmileyParser parser = SmileyParser.getInstance();
						// The body is passed through SmileyParser. Any exception makes the row
						// show the raw body instead.
						buf.append(parser.addSmileySpans(mi.getMsg()));
						bt.setText(buf);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
						bt.setText(mi.getMsg());
					}
				}
			} else {
				Log.d(TAG, "Message is null");
			}
			return v;
		}
	}

	/**
	 * The background step does nothing; the task exists so that notifyDataSetChanged and the
	 * scroll run in onPostExecute on the UI thread. Errors there are only logged.
	 */
	public class refreshMessages extends AsyncTask<Void, Integer, String> {

		private static final String TAG = "refreshMessages<async>";

		protected String doInBackground(Void... arg) {
			return "";
		}

		@Override
		protected void onPostExecute(String arg0) {
			try {
				m_adapter.notifyDataSetChanged();
				setSelection(messages.size() - 1);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	private class sendMessage extends AsyncTask<String, String, String> {

		private static final String TAG = "sendMessage<async>";

		/**
		 * The connection is checked again because it may drop between the click and the time this
		 * runs. The arguments are the recipient JID and then the body.
		 */
		protected String doInBackground(String... arg) {
			if ((connection != null) && (connection.isConnected())
					&& connection.isAuthenticated()) {
				String jid = arg[0];
				String body = arg[1];
				Log.i(TAG, "Sending text [" + body + "] to [" + jid + "]");
				// The sender is the own bare JID, so the adapter labels the row "Me".
				MessageItem mi = new MessageItem(myBareJID, jid, body);
				// The shared list is changed and the display refreshed on the UI thread, where the
				// adapter reads the list. This is queued before the packet is
				// sent, so the message shows even if sendPacket fails.
				runOnUiThread(new Runnable() {
					public void run() {
						messages.add(mi);
						new refreshMessages().execute(new Void[] {});
					}
				});
				// The message goes out as type chat to the exact JID given, with the typed text as
				// its body.
				Message msg = new Message(jid, Message.Type.chat);
				msg.setBody(body);
				connection.sendPacket(msg);
			} else {
				Log.e(TAG, "No connection; message not send");
			}
			return "";
		}

		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Each broadcast refreshes the list, scrolls it to the end and highlights tab index 1; the
	 * intent's contents are not read.
	 */
	public class updaterBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			new refreshMessages().execute(new Void[] {});
			switchTabInActivity(1);
		}
	}
}
