package nl.lorvaria.xmppclient;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * <code>XMPPService</code> class
 *
 * This class will connect to a Jabber/XMPP server and log in to it. The
 * connection can be connected and disconnected.
 *
 * The connection is static, which means that every binding activity uses
 * the same connection.
 */
public class XMPPService extends Service {

    public class XMPPServiceBinder extends Binder {
        
        /**
         * Lets a bound activity call the service's public methods directly in the same process.
         */
        XMPPService getService() {
            return XMPPService.this;
        }
    }
    
    private static final String TAG = "XMPPService";
    /**
     * Static, so all service instances and bound activities share one connection; a second
     * onCreate replaces it.
     */
    private static XMPPConnection connection = null;
    private final IBinder xmppServiceBinder = new XMPPServiceBinder();
    /**
     * Only one stream plays at a time, so a new sound cuts off the one still playing.
     */
    private SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    private int soundConn, soundDisconn, soundMsg;


    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind called");
        return xmppServiceBinder;
    }

    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate called");
        // Loading is asynchronous; a sound played before it finishes loading is silently skipped.
        soundConn = soundPool.load(this, R.raw.connect, 1);
        soundDisconn = soundPool.load(this, R.raw.metalhit, 1);
        soundMsg = soundPool.load(this, R.raw.message, 1);

        // Connecting and logging in is network I/O, so it runs off the main thread.
        new Thread() {
            public void run() {
                connectToServer();
            }
        }.start();
    }

    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy called");

        disconnectFromServer();
        soundPool.release();
    }


    /**
	 * Connects and logs in to the Jabber/XMPP server, then listens for
	 * chat messages and presences and broadcasts them.
	 */
    public void connectToServer() {
		String host = "xmpp.example";
		String port = "5222";
		String service = "xmpp.example";
		String username = "USERNAME_PLACEHOLDER";
		String password = "PASSWORD_PLACEHOLDER";

	    // Print the connection values to the log
	    Log.d(TAG, "host:" + host);
	    // A non-numeric port throws NumberFormatException here, before any connection is
	    // attempted.
	    Log.d(TAG, "port:" + Integer.parseInt(port));
	    Log.d(TAG, "service:" + service);
	    Log.d(TAG, "uid:" + username);

	    // Create connection configuration
	    ConnectionConfiguration connConfig =
		new ConnectionConfiguration(host, Integer.parseInt(port), service);

	    // Create a new connection
	    connConfig.setCompressionEnabled(false);
	    connConfig.setSASLAuthenticationEnabled(true);
	    connection = new XMPPConnection(connConfig);
		
	    try {
		connection.connect();
		Log.i(TAG, "Connected to " + connection.getHost());
	    } catch (XMPPException ex) {
		Log.e(TAG, "Failed to connect to " + connection.getHost());
		Log.e(TAG, ex.toString());
		// A null connection marks failure; the later steps and every public method test for null
		// before using it.
		connection = null;
	    }
	    
	    if (connection != null) {
	    try {
		connection.login(username, password);
		Log.i(TAG, "Logged in as " + connection.getUser());
		
		// A toast needs the main thread's looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
		    public void run() {
			Toast.makeText(XMPPService.this, "XMPP connection started ...", Toast.LENGTH_LONG).show();
		    }
		});
	    } catch (XMPPException ex) {
		Log.e(TAG, "Failed to log in as " + username);
		Log.e(TAG, ex.toString());
		// Login failure disconnects and drops the connected object, and no listeners are
		// added.
		connection.disconnect();
		connection = null;
	    }
	    }

	    if (connection != null) {
		// The sound plays only after both connect and login succeed.
		playSound(soundConn);

		PacketFilter mfilter = new MessageTypeFilter(Message.Type.chat);
		connection.addPacketListener(
 		    new PacketListener() {

			public void processPacket(Packet packet) {
			    Message message = (Message)packet;
			    // Chat packets without a body carry no text to show, so they are skipped without
			    // sound or broadcast.
			    if (message.getBody() != null) {

				// Play sound.
				playSound(soundMsg);

				String fromName =
				    StringUtils.parseBareAddress(message.getFrom());
				Log.i(TAG, "Got text [" + message.getBody() + "] from [" + fromName + "]");

				// create an intent with action "MESSAGE"
				Intent intent = new Intent();
				intent.setAction("nl.lorvaria.xmppclient.MESSAGE");
				// Limiting the broadcast to this package keeps other apps from receiving the
				// message text and sender.
				intent.setPackage(getPackageName());

				// attach extra data to the intent
				intent.putExtra("message", message.getBody().toString());
				intent.putExtra("jid", fromName.toString());

				// send a broad cast
				sendBroadcast(intent);

			    }
			}
		    }, mfilter);

		PacketFilter pfilter = new PacketTypeFilter(Presence.class);
		connection.addPacketListener(
		    new PacketListener() {
			public void processPacket(Packet packet) {
			    Presence pres = (Presence)packet;
			    // The sender is split at the first "/": "a@b/phone" gives jid "a@b" and resource
			    // "phone"; a bare sender yields one element, so only index 0 is certain.
			    String[] jidres = pres.getFrom().split("/", 2);
			    String jid = jidres[0];
			    // A bare JID carries no resource
			    String resource = jidres.length > 1 ? jidres[1] : "";
			    String type = pres.getType().toString();
			    Presence.Mode mode = pres.getMode();
			    String status = pres.getStatus();
			    String state;
			    // Status text wins over mode, and mode over type, so the broadcast "state" is
			    // never null: an unavailable presence without status or mode reports its type.
			    if (status != null) {
				state = status.toString();
			    } else if (mode != null) {
				state = mode.toString();
			    } else {
				state = type;
			    }

			    Log.d(TAG, "<" + jid + "> state: [" + state + "]");

			    Intent intent = new Intent();
			    intent.setAction("nl.lorvaria.xmppclient.PRESENCE");
			    intent.setPackage(getPackageName());

			    // attach extra data to the intent
			    intent.putExtra("type", type);
			    intent.putExtra("state", state);
			    intent.putExtra("jid", jid);
			    intent.putExtra("resource", resource);

			    // send a broad cast
			    sendBroadcast(intent);
			}
		    }, pfilter);
	    }
    }

    /**
	 * disconnectFromServer.
	 *
	 */
    public void disconnectFromServer() {
	// Kill the connection
	if (connection != null) {
	    connection.disconnect();
	    // Cleared after disconnecting so later calls take the null branch instead of using a
	    // closed connection.
	    connection = null;
	    playSound(soundDisconn);
	    Log.i(TAG, "XMPP disconnected");
	} else {
	    Log.e(TAG, "Disconnect: Connection allready null");
	}
	// Shown even when there was no connection to close.
	Toast.makeText(this, "XMPP connection destroyed ...", Toast.LENGTH_LONG).show();
    }

    /**
	 * sendMessage method.
     *
     * @param body <code>String</code> the message to send.
	 *
	 */
    public void sendMessage(String body) {
	if (connection != null) {
		// Every message goes to this one fixed recipient.
		String to = "contact@xmpp.example";

		Log.i(TAG, "Sending text [" + body + "] to [" + to + "]");

		Message msg = new Message(to, Message.Type.chat);
		msg.setBody(body);
		connection.sendPacket(msg);
	
		// Play sound.
		playSound(soundMsg);
	    } else {
		Log.e(TAG, "No connection; message not send");
	    }
    }


    public void setStatus(String status) {
	if (connection != null) {
	    // Announce availability with the given status text.
	    Presence presence = new Presence(Presence.Type.available);
	    presence.setStatus(status);
	    // Priority must be in the XMPP range -128 to 127; 24 is sent with every status change.
	    presence.setPriority(24);
	    presence.setMode(Presence.Mode.available);
	    connection.sendPacket(presence);
	} else {
	    Log.e(TAG, "No connection; status not set");
	}
    }


    public ArrayList<String> getRoster() {
	ArrayList<String> jidlist = new ArrayList<String>();

	// Without a connection the list is empty.
	if (connection == null) {
	    return jidlist;
	}
	Roster roster = connection.getRoster();
	Collection<RosterEntry> entries = roster.getEntries();
	for (RosterEntry entry : entries) {
	    jidlist.add(entry.getUser().toString());
	}
	return jidlist;
    }

    public void playSound(int soundID) {
	AudioManager audioManager = 
            (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
	float maxVolume = 
            (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	float actualVolume =
            (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	// Scales playback to the current media volume, e.g. 6 of 15 gives 0.4; a maximum of 0 would
	// give NaN.
	float volume = actualVolume / maxVolume;
	soundPool.play(soundID, volume, volume, 1, 0, 1.0f);
    }
}
