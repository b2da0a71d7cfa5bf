/*
 * Shows the contact list hosted by MasterView, working on the connection and the shared rosterhash
 * map taken from MasterView's static fields. The visible list changes only when a REFRESH_ROSTER
 * broadcast arrives: the receiver copies the map values, sorts them and notifies the adapter,
 * which draws each row with a presence icon or avatar. Context menu actions rename or remove a
 * contact on the server and in the map, then send that broadcast, and the spinner sends the user's
 * own presence. Whenever the connection is not connected and authenticated, reconnect starts
 * XMPPClient and finishes this activity.
 */
package nl.lorvaria.xmppclient;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class RosterView extends ListActivity {
	public static final int ROSTERVIEW = 1001;

	private static final String TAG = "RosterView";
	/**
	 * Each instance's broadcast receiver notifies that instance's own adapter.
	 */
	private RosterItemAdapter ri_adapter;
	/**
	 * Re-read from the connection on each context menu action; the remove action calls removeEntry
	 * on it.
	 */
	public static Roster roster;

	// Broadcast receiver variable
	public updaterBroadcastReceiver p_bc_receiver;

	// objects picked up from masterview
	ArrayList<RosterItem> rosteritems = new ArrayList<RosterItem>();
	/**
	 * Shared with MasterView and keyed by each item's getJID value; rosteritems is a sorted copy
	 * of its values, so map changes show only after a refresh broadcast.
	 */
	HashMap<String, RosterItem> rosterhash;
	XMPPConnection connection;
	String myJID;
	String myBareJID;
	String toJID; 

	/**
	 * Static and assigned in onCreate, so it is null until the first RosterView is created.
	 */
	public static Comparator<RosterItem> rostersort;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate called");
		setContentView(R.layout.roster);

		String[] p_states = {getString(R.string.status_available), getString(R.string.status_away), getString(R.string.status_dnd), getString(R.string.status_offline)};

		// pick up connection from masterview
		connection   = MasterView.connection;
		rosterhash   = MasterView.rosterhash;
		myJID        = MasterView.myJID;
		myBareJID    = MasterView.myBareJID;
		toJID        = MasterView.toJID;

		// The adapter starts on an empty list; rows appear only after the first refresh broadcast
		// fills it.
		ri_adapter = new RosterItemAdapter(this,
		 		R.layout.roster_item, rosteritems);
		ri_adapter.notifyDataSetChanged();
		setListAdapter(ri_adapter);
		
		// Make receiver for roster refresh requests
		p_bc_receiver = new updaterBroadcastReceiver();
		IntentFilter filter = new IntentFilter("nl.lorvaria.xmppclient.REFRESH_ROSTER");
		// Paired with unregisterReceiver in onDestroy; the receiver lives as long as this
		// activity.
		registerReceiver(p_bc_receiver, filter);
		
		Spinner p_spinner = (Spinner) findViewById(R.id.state_spinner);
		ArrayAdapter<String> p_adapter = new ArrayAdapter<String>(this, R.layout.presence_entry, p_states);   
		p_adapter.setDropDownViewResource(R.layout.presence_entry);
		p_spinner.setAdapter(p_adapter);   

		p_spinner.setOnItemSelectedListener(new p_spinner_listener());

		// Sort for buddy list
		rostersort = new Comparator<RosterItem>()
		{
			public int compare(RosterItem ri1, RosterItem ri2)
			{
				// Groups by presence type first, then by alias ignoring case: "available" sorts
				// before "unavailable", and within one type alias "bob" comes before "Carl" and an
				// empty alias comes first.
				return (ri1.getType().equals(ri2.getType())) ? 
						ri1.alias.compareToIgnoreCase(ri2.alias) :
							ri1.getType().compareToIgnoreCase(ri2.getType());
			}
		};
		
		registerForContextMenu(this.getListView());		
	}

	public void reconnect() {
		Log.e("RosterView", "connection lost; login again.");
		Toast.makeText(this, getString(R.string.got_disconnected), Toast.LENGTH_LONG).show();

		Intent ri = new Intent(this, XMPPClient.class);
		startActivity(ri);
		finish();
	}

	
	public void  onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.layout.buddymenu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret;
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The menu position indexes rosteritems directly, which holds because the adapter draws
		// that same list in the same order.
		final String jid = rosteritems.get(info.position).getJID();
		// Every action needs a connected, authenticated session; otherwise the user is sent back
		// to log in and false is returned.
		if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
			roster = connection.getRoster();
			final RosterEntry re = roster.getEntry(jid);

			switch (item.getItemId()) {
			case R.id.buddy_alias:
				Log.d(TAG, "setting alias for buddy " + jid);

				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setTitle(getString(R.string.setalias_title));

				final EditText aliasText = new EditText(this);
				// Prefills the dialog with the current alias.
				String curralias = rosterhash.get(jid).getAlias();
				aliasText.setText(curralias);
				ad.setView(aliasText);

				ad.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String new_alias = aliasText.getText().toString();
						// The own bare address is renamed only locally; for others, any exception
						// from setName leads to reconnect.
						if (!jid.equals(myBareJID)) {
							// try to reconfigure XMPP
							try { re.setName(new_alias); } catch (Exception e) { reconnect(); }
						}
						// refresh buddy screen
						if (rosterhash.containsKey(jid)) {
							RosterItem ri = rosterhash.get(jid);
							ri.setAlias(new_alias);
						}
						Intent mi = new Intent("nl.lorvaria.xmppclient.REFRESH_ROSTER");
						sendBroadcast(mi);
					}
				});

				ad.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

				ad.show();
				ret = true;
				break;

			case R.id.buddy_remove:
				Log.d(TAG, "remove from roster " + jid);
				// The own entry is never removed; a toast explains why and the menu falls through
				// to the default handling.
				if (!jid.equals(myBareJID)) {
					// try to reconfigure XMPP
					// unauthorize roster at server side
					if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
						// An "unsubscribed" presence tells the server to cancel the contact's
						// subscription to this user's presence.
						Presence reply = new Presence(Presence.Type.unsubscribed);
						reply.setTo(jid);
						connection.sendPacket(reply);
					} else {
						// reconnect finishes the activity, but the removal steps below still run.
						reconnect();
					}
					// remove buddy from client roster
					try { roster.removeEntry(re); } catch (Exception e) { Log.w(TAG, "remove " + jid + " from roster failed"); }
					rosterhash.remove(jid);
					Intent mi = new Intent("nl.lorvaria.xmppclient.REFRESH_ROSTER");
					sendBroadcast(mi);
					ret = true;
				} else {
					Toast.makeText(this, getString(R.string.cannot_remove_me_from_roster), Toast.LENGTH_LONG).show();
					ret = super.onContextItemSelected(item); 
				}
				break;

			default:
				ret = super.onContextItemSelected(item); 
			}
		} else {
			reconnect();
			ret = false;
		}
		return ret;
	}

	protected void onListItemClick( ListView l, View v,int position, long id ) {
		super.onListItemClick(l, v, position, id); // Always call the superclass first.


		// Get the item that was clicked
		final RosterItem ri = rosteritems.get(position);
		// Records the chosen contact in MasterView's shared field, then switches the parent to tab
		// index 1.
		MasterView.toJID = ri.getJID();

		switchTabInActivity(1);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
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
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(p_bc_receiver);
		rosteritems.clear();		// empty the buddylist on exit
		super.onDestroy();
	}				

	///////////////////////////////////////////////
	// RosterItem Array implementation
	///////////////////////////////////////////////

	private class RosterItemAdapter extends ArrayAdapter<RosterItem> {
		private static final String TAG = "RosterAdapter";
		private ArrayList<RosterItem> items;
		public RosterItemAdapter(Context context, int textViewResourceId, ArrayList<RosterItem> items) {
			super(context, textViewResourceId, items);
			// The same list object as rosteritems, so the receiver's rebuild is what this adapter
			// draws after notifyDataSetChanged.
			this.items = items;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when one is given and inflates a new one only otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.roster_item, null);
			}
			RosterItem o = items.get(position);
			if (o != null) {
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				if (tt != null) { tt.setText(o.getAliasOrJID());   tt.setTextColor(o.getColor()); }
				if (bt != null) {
					// Offline contacts show no status text.
					if (o.getType().equals("unavailable")) {
						bt.setText("");
					} else {
						bt.setText(o.getStatus());
					}
				}

				ImageView icon = (ImageView) v.findViewById(R.id.icon);
				// Icon choice order: not available gives offline; otherwise away wins over busy,
				// and the avatar appears only for an available contact that is neither away nor
				// busy, falling back to the online icon.
				if (o.isAvailable()) {
					if (o.isAway()) { 
						icon.setImageResource(android.R.drawable.presence_away);
					} else if (o.isDnD()) {
						icon.setImageResource(android.R.drawable.presence_busy);
					} else {
						// show the avatar when there is one
						Bitmap avatar = o.getAvatar();
						if (avatar != null) {
							icon.setImageBitmap(avatar);
						} else {
							icon.setImageResource(android.R.drawable.presence_online);
						}
					}
				} else {
					icon.setImageResource(android.R.drawable.presence_offline);
				}

			} else {
				Log.w(TAG, "RosterItem is null");
			}
			return v;
		}
	}

	public class p_spinner_listener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			String presence = parent.getItemAtPosition(pos).toString();
			Presence p;
			// Labels are matched against the same localized strings used to fill the spinner in
			// onCreate.
			if (presence.equals(getString(R.string.status_offline))) {
				p = new Presence(Presence.Type.unavailable);
			} else {
				p = new Presence(Presence.Type.available);
				if (presence.equals(getString(R.string.status_away))) {
					p.setMode(Presence.Mode.away);
				} else if (presence.equals(getString(R.string.status_dnd))) {
					p.setMode(Presence.Mode.dnd);
				} else {
					// Only the plain available choice sets a status text, and it is the label
					// itself; away and busy send just the mode.
					p.setStatus(presence);
				}
			}
			// Without a usable session nothing is sent and the user is sent back to log in.
			if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
				connection.sendPacket(p);
			} else {
				reconnect();
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	} 

	public class updaterBroadcastReceiver extends BroadcastReceiver { 
		// rebuild and sort the buddy list from the roster hash
		@Override
		public void onReceive(Context context, Intent intent) { 
			try {
				// Any error while rebuilding or sorting is only logged; the adapter is notified
				// and tab 0 highlighted regardless.
				rosteritems.clear();
				rosteritems.addAll(rosterhash.values());
				Collections.sort(rosteritems, rostersort);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			ri_adapter.notifyDataSetChanged();
			highlightTabInActivity(0);
		}
	}

	public void switchTabInActivity(int indexTabToSwitchTo){
		// Assumes the parent activity is a MasterView; getParent is cast without a check.
		MasterView parent = (MasterView) getParent();
		parent.switchTab(indexTabToSwitchTo);
	}

	public void highlightTabInActivity(int indexTabToSwitchTo){
		// Asks the parent to highlight tab 0 after each refresh.
		MasterView parent = (MasterView) getParent();
		parent.highlightTab(indexTabToSwitchTo);
	}

}
