/*
 * Runs the main tabbed screen once XMPPClient has logged in. onCreate copies the connection and
 * JIDs from XMPPClient's statics, adds three tabs, and registers listeners for presence, chat
 * messages and incoming file transfers. Presence is routed by type to presentHandler, which
 * updates the shared rosterhash and broadcasts REFRESH_ROSTER, or to subscribHandler or
 * presErrorHandler. Those two pass work to the UI thread through Handlers, because packet
 * listeners run on Smack's thread. Chat bodies are appended to the static messages list and
 * announced with REFRESH_MESSAGES, and a notification is posted when the activity is not in front.
 * Many fields are public static, so they are shared process-wide and must be set by onCreate
 * before playSound or the handlers run.
 */
package nl.lorvaria.xmppclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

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
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.VCardProvider;

/**
 * The tab host activity also listens to its own tab changes, so it can recolour the titles of the
 * tab that was left and the tab that was entered.
 */
public class MasterView extends TabActivity implements TabHost.OnTabChangeListener {
	
	private static final String TAG = "MasterView";
    private TabHost tabHost;
    private TabHost.TabSpec ts1,ts2,ts3;
    /**
     * Colour given to the roster item for our own bare JID; presentHandler reads it and onCreate
     * sets it from resources.
     */
    public static int me_color;
    /**
     * Created in onCreate on the UI thread, so handleMessage runs there; subscribHandler posts the
     * sender's address to it from the listener thread.
     */
    public Handler subscribUIHandler;
    /**
     * Also created on the UI thread; it receives the error text from presErrorHandler and shows it
     * as a toast.
     */
    public Handler presErrorUIHandler;
    public static AudioManager audioManager;
    public static SoundPool soundPool;
    public static int soundConn;
    public static int soundDisconn;
    public static int soundMsg;
    /**
     * Keyed by bare JID, so every resource of a contact shares one item. The latest presence
     * overwrites its resource, mode, type and status.
     */
    public static HashMap<String,RosterItem> rosterhash;
    /**
     * Within this file it is only appended to, and only on the UI thread, by the chat listener's
     * Runnable.
     */
    public static ArrayList<MessageItem> messages = new ArrayList<MessageItem>();
    public static SharedPreferences prefs;
    /**
     * Counts received chat bodies for the log only. It starts at 1 and is incremented before
     * logging, so the first message logs as [2].
     */
    public int MSGNR = 1;
    /**
     * Number shown on the notification. It grows by one per notification posted and is reset to 1
     * by NotifierHelper.clear in onResume.
     */
    public static int NEWMSGNR = 1;
    /**
     * Running index into jidcolor that is never reset; newColor reduces it modulo the list size.
     */
    public int coloridx = 0;
    private PacketListener p_plistener; // presence stanza's
    private PacketListener m_plistener; // message stanza's
    public static Roster roster;
    public static XMPPConnection connection;
    /**
     * Index of the tab whose title currently carries the selected colour; onTabChanged greys it
     * when another tab is chosen.
     */
    public int lastTab = 0;
    /**
     * Static and appended to by initColor in each onCreate; newColor cycles through however many
     * entries it holds.
     */
    public static ArrayList<Integer> jidcolor = new ArrayList<Integer>();
    public static String toJID;
    public static String myJID;
    public static String myBareJID;
    public static String myResource;
    /**
     * Written by onResume and onPause; the chat listener notifies only while this is false.
     */
    public static boolean isInFront;
    NotifierHelper nh;
    public static ServiceDiscoveryManager sdm;
    /**
     * Kept in fields so onDestroy can remove the same listener from the same manager.
     */
    private FileTransferManager ftManager;
    private FileTransferListener ftListener;
    
    /**
     * Must run before anything else here: it sets the static prefs, soundPool, audioManager,
     * roster and connection that the listeners and playSound read. The listeners are registered
     * before the tabs are added, so packets may arrive while the tabs are still being built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(TAG,"onCreate called");
        setContentView(R.layout.masterview);
        
        // Assumes XMPPClient has already connected and logged in; getRoster is called on this
        // connection right after.
        connection = XMPPClient.connection;
        myJID = XMPPClient.myJID;
        myBareJID = XMPPClient.myBareJID;
        myResource = XMPPClient.myResource;
        toJID = myJID;
        nh = new NotifierHelper();
        
        roster = connection.getRoster();
        // In manual mode Smack does not answer subscription requests itself, so subscribe stanzas
        // reach p_plistener and the user decides in a dialog.
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        Log.d(TAG,"subscription mode: " + roster.getSubscriptionMode().toString());
        
        rosterhash = new HashMap<String,RosterItem>();
        //register the vCard provider
		ProviderManager pm = ProviderManager.getInstance();
		// Lets VCard.load in presentHandler parse vcard-temp replies into VCard objects.
		pm.addIQProvider("vCard","vcard-temp", new VCardProvider());
		
        // set up sound
        MasterView.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        MasterView.audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Each load returns the sound ID later passed to playSound. Loading is asynchronous, so a
        // play just after startup may be silent.
        soundConn = soundPool.load(this, R.raw.connect, 1);
        soundDisconn = soundPool.load(this, R.raw.metalhit, 1);
        soundMsg = soundPool.load(this, R.raw.message, 1);
        // shared preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Must precede any newColor call; with an empty list the modulo in newColor would divide
        // by zero.
        initColor();
        me_color = getResources().getColor(R.color.jid_gray);
		                
        //listen for incoming presence stanza's
        PacketFilter pfilter = new PacketTypeFilter(Presence.class);
        // Dispatches on presence type. Available and unavailable update the roster view, the four
        // subscription types go to subscribHandler, and error goes to presErrorHandler. Any other
        // type, such as probe, is ignored.
        p_plistener = new PacketListener() {
            public void processPacket(Packet packet) {
            	Log.d(TAG,"presence packet received "+packet.toXML());
                Presence pres = (Presence) packet;
                if (Presence.Type.available.equals(pres.getType()) || Presence.Type.unavailable.equals(pres.getType())) {
                	presentHandler(pres);
                } 
                else if (Presence.Type.subscribe.equals(pres.getType()) || 
                		Presence.Type.subscribed.equals(pres.getType()) || 
                		Presence.Type.unsubscribe.equals(pres.getType()) || 
                		Presence.Type.unsubscribed.equals(pres.getType())) {
                	subscribHandler(pres);
                }
                else if (Presence.Type.error.equals(pres.getType())) {
                	presErrorHandler(pres);
                }   
            }
        };
        
        connection.addPacketListener(p_plistener, pfilter);
        
        //listen for incoming chat messages
        PacketFilter mfilter = new MessageTypeFilter(Message.Type.chat);
        m_plistener = new PacketListener() {
            public void processPacket(Packet packet) {
                Message message = (Message) packet;               
                // Chat stanzas without a body, for example typing notifications, are dropped with
                // no sound and no broadcast.
                if (message.getBody() != null) {
                	playSound(soundMsg);
	                MSGNR++;
	                String fromJID = StringUtils.parseBareAddress(message.getFrom());
	                Log.d(TAG,"["+MSGNR+"] got text ["+message.getBody()+ "] from ["+fromJID+"]");                
	                // Stored with the sender's bare address and our bare JID, so the resource a
	                // message came from is not kept.
	                final MessageItem item = new MessageItem(fromJID,myBareJID,message.getBody());
	                // the shared list is changed on the UI thread, where the adapters read it
	                runOnUiThread(new Runnable() {
	                	public void run() {
	                		messages.add(item);
	                	}
	                });
	                Intent mi = new Intent("nl.lorvaria.xmppclient.REFRESH_MESSAGES");
	                sendBroadcast(mi);
	                // Only when the activity is in the background and the preference is on
	                // (default true). For example, three unseen messages post notifications
	                // numbered 1, 2 and 3 under the same notification id.
	                if (!isInFront) {

	                	if (prefs.getBoolean("cb_notification", true)) {
	                		nh.sendNotification(MasterView.this, MasterView.class, fromJID, message.getBody(), NEWMSGNR);
	                		NEWMSGNR += 1;
	                	}
					} 
                }
            }
        };
        
        connection.addPacketListener(m_plistener, mfilter);
        
        subscribUIHandler = new Handler() {
        	public void handleMessage(android.os.Message msg) {
        		final String presFrom = (String)msg.obj;
        		AlertDialog ad = new AlertDialog.Builder(MasterView.this).create();
        		ad.setTitle(getApplicationContext().getString(R.string.subscrib_request_title));
        		ad.setMessage("Allow " + presFrom + " to see our presence?");
        		// Yes approves the request with subscribed and asks for the contact's presence in
        		// return with subscribe, giving a two-way subscription. If the session is gone,
        		// nothing is sent and the login screen is reopened.
        		ad.setButton(AlertDialog.BUTTON_POSITIVE, getApplicationContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
        					reconnect();
        				}
        				else {
        					// subscriber to
	        				Presence reply_ssd = new Presence(Presence.Type.subscribed);
	        				reply_ssd.setTo(presFrom);
	        				connection.sendPacket(reply_ssd);
	        				// subscribe to
	        				Presence reply_sse = new Presence(Presence.Type.subscribe);
	        				reply_sse.setTo(presFrom);
	        				connection.sendPacket(reply_sse);
        				}
        			}        		
        		});
        		// No refuses with unsubscribed; again, with no live session the user is sent back
        		// to log in instead.
        		ad.setButton(AlertDialog.BUTTON_NEGATIVE, getApplicationContext().getString(R.string.no), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
        					reconnect();
        				}
        				else {
        					// not subscriber to
	        				Presence reply = new Presence(Presence.Type.unsubscribed);
	        				reply.setTo(presFrom);
	        				connection.sendPacket(reply);
        				}
        			}        		
        		});
        		ad.show();
        	}
        };
        
        presErrorUIHandler = new Handler() {
        	public void handleMessage(android.os.Message msg) {
        		String errorMsg = (String)msg.obj;
        		Toast.makeText(MasterView.this, errorMsg, Toast.LENGTH_LONG).show();
        	}
        };
        
        // Reuses the discovery manager Smack may already have for this connection and only creates
        // one if none exists; the features are then advertised to others.
        sdm = ServiceDiscoveryManager.getInstanceFor(connection);

        if (sdm == null) {
			sdm = new ServiceDiscoveryManager(connection);
		}
		sdm.addFeature("http://jabber.org/protocol/disco#info");
		sdm.addFeature("jabber:iq:privacy");
		
		 // set up file transfer
		ftManager = new FileTransferManager(connection);
		FileTransferNegotiator.setServiceEnabled(connection, true);
		// Every request gets its own thread, so the blocking receive-and-poll loop below does not
		// hold up Smack's listener thread.
		ftManager.addFileTransferListener(ftListener = new FileTransferListener() {  

			public void fileTransferRequest(final FileTransferRequest req) {
            Thread thread = new Thread()
            {
            @Override
            public void run() {
                Log.d(TAG, "incomming file "+req.getFileName()+" from "+req.getRequestor());
                        // Requests are accepted without asking the user, as soon as they arrive.
                        IncomingFileTransfer transfer = req.accept();
                        String path = Environment.getExternalStorageDirectory().toString();
                        path = path + "/xmppclient/downloads5";
                        File dir = new File(path);
                        try {
                            // mkdirs also returns false when the directory already exists, so the
                            // warning is logged on every transfer after the first even though
                            // saving still works.
                            if(dir.mkdirs()){
                                Log.d(TAG,"directories created");
                            } else {
                                Log.w(TAG,"failed to create sub directories");
                            }
                        } catch (Exception e) {
                            Log.e(TAG,"failed to create sub directories");
                        }
                        // keep only the last path segment of the sender's file name
                        File file = new File(path,new File(req.getFileName().toString()).getName());
                        Log.d(TAG, "saving file at "+file.getAbsolutePath());
                        try {
                                transfer.recieveFile(file);
                                Log.d(TAG,"File transfer: " + file.getName() + " - "+ transfer.getStatus());
                                // Polls once a second until the transfer is done. On error it logs
                                // and returns at once, skipping the final status check.
                                while(!transfer.isDone()) {
                                        if (transfer.getStatus().equals(FileTransfer.Status.in_progress)) {
                                                // Turns the 0..1 fraction into a percentage with two
                                                // decimals: 0.123456 gives 1234, then 12.34.
                                                double percents = (int) (transfer.getProgress() * 10000)/100.0;
                                                Log.d(TAG,"File transfer: " + file.getName() + " - "+ percents +"%");
                                        }
                                        else if (transfer.getStatus().equals(FileTransfer.Status.error)) {
                                                String m = "transfer status = error";
                                                if (transfer.getError() != null)
                                                        m = m + transfer.getError();
                                                if (transfer.getException() != null)
                                                        m = m + transfer.getException();

                                                Log.w(TAG, m);
                                                return;
                                        }
                                        Thread.sleep(1000);
                                }
                                // Done also covers cancelled and refused, so anything but complete
                                // is logged as a warning with whatever error and exception are
                                // present.
                                if (transfer.getStatus().equals(FileTransfer.Status.complete)) {
                                        Log.i(TAG, "File transfer complete. File saved as " + file.getAbsolutePath());
                                }
                                else {
                                        String m = "transfer status != complete";
                                        if (transfer.getError() != null)
                                                m = m + transfer.getError();
                                        if (transfer.getException() != null)
                                                m = m + transfer.getException();

                                        Log.w(TAG, m);
                                }
                        } catch (Exception ex) {
                                String m = "Cannot receive the file because an error occured during the process."+ex;
                                Log.e(TAG, m, ex);
                                Log.e(TAG, m);
                        }
                }
          };
          thread.start();      	
			}
		});
        
        // The three tabs each host an activity. Tab index 1 is the messages tab, which
        // onTabChanged relies on when it moves focus.
        tabHost = getTabHost();
        tabHost.setOnTabChangedListener(this);

        ts1 = tabHost.newTabSpec("roster");
        ts1.setIndicator(getString(R.string.mv_tab_roster),getResources().getDrawable(R.drawable.ic_tab_roster));
        ts1.setContent(new Intent(this, RosterView.class));
        tabHost.addTab(ts1);

        ts2 = tabHost.newTabSpec("messages");
        ts2.setIndicator(getString(R.string.mv_tab_messages),getResources().getDrawable(R.drawable.ic_tab_messages));
        ts2.setContent(new Intent(this, MessageView.class));    
        tabHost.addTab(ts2);

        ts3 = tabHost.newTabSpec("muc");
        ts3.setIndicator(getString(R.string.mv_tab_muc),getResources().getDrawable(R.drawable.ic_tab_muc));
        ts3.setContent(new Intent(this, MUCView.class));
        tabHost.addTab(ts3);
        tabHost.setCurrentTab(0);   
    }
    
    /**
     * Returns to the login activity and finishes this one. onDestroy then removes the packet
     * listeners only if the connection is still authenticated.
     */
    public void reconnect() {
		Log.e(TAG,"connection lost; login again.");
		Toast.makeText(this, getString(R.string.got_disconnected) , Toast.LENGTH_LONG).show();
		Intent ri = new Intent(this, XMPPClient.class);
		startActivity(ri);
		finish();
    }
    
    /**
     * Runs on the listener thread. Subscribe requests go to the UI dialog. Unsubscribe is answered
     * with unsubscribed straight away. Unsubscribed is acknowledged, the contact is dropped from
     * the roster, and the roster view is refreshed. Subscribed is only logged.
     */
    public void subscribHandler(Presence pres) {
    	if (Presence.Type.subscribe.equals(pres.getType())) {
    		Log.d(TAG,"subscribe request from "+pres.getFrom());
    		android.os.Message msg = new android.os.Message();
    		msg.obj = pres.getFrom();
    		subscribUIHandler.sendMessage(msg);
    	}
    	else if (Presence.Type.unsubscribe.equals(pres.getType())) {
    		Log.d(TAG,"unsubscribe request from "+pres.getFrom());
    		Presence reply = new Presence(Presence.Type.unsubscribed);
			reply.setTo(pres.getFrom());
			connection.sendPacket(reply);
    	}
    	else if (Presence.Type.unsubscribed.equals(pres.getType())) {
    		Log.d(TAG,"unsubscribed request from "+pres.getFrom());
			// With no live session it reopens the login screen but still tries the roster removal
			// below.
			if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
				reconnect();
			}
			else {
				Presence reply = new Presence(Presence.Type.unsubscribed);
				reply.setTo(pres.getFrom());
				connection.sendPacket(reply);
			}
			RosterEntry re = roster.getEntry(pres.getFrom());
			try {
				if (re != null) roster.removeEntry(re);
                // Inside the try, so the roster view is not refreshed when removeEntry throws.
                Intent mi = new Intent("nl.lorvaria.xmppclient.REFRESH_ROSTER");
                sendBroadcast(mi);
			} catch (XMPPException e) {
				Log.e(TAG, e.getMessage());
			}
    	}
    	else if (Presence.Type.subscribed.equals(pres.getType())) {
    		Log.d(TAG,"subscribed stanza from "+pres.getFrom());
    	}
    	else {
    		Log.e(TAG,"unhandled presence stanza");
    	}	
    }
    
    /**
     * Expects an error-type presence to carry an error element. The same text is logged and handed
     * to presErrorUIHandler, because a toast cannot be shown from the listener thread.
     */
    public void presErrorHandler(Presence pres) {
    	Log.e(TAG,pres.getError().toString());
		android.os.Message msg = new android.os.Message();
		msg.obj = pres.getError().toString();
		presErrorUIHandler.sendMessage(msg);
    }
    
    /**
     * Runs on the listener thread for available and unavailable presence. It plays a sound, splits
     * the sender into bare JID and resource, works out a display state, and then updates or
     * creates the rosterhash item. Only a new item gets an alias, a colour and a vCard avatar, and
     * a REFRESH_ROSTER broadcast follows in every case.
     */
    public void presentHandler(Presence pres) {
    	
    	playSound(Presence.Type.unavailable.equals(pres.getType()) ? soundDisconn : soundConn);
    	String jidandres = pres.getFrom().toString();
    	String resource = "None";
    	String jid;
    	try {
            // The limit of 2 keeps any later slashes in the resource: "a@b/phone/x" gives jid
            // "a@b" and resource "phone/x". With no slash, jidres[1] throws, the catch keeps the
            // whole string as jid, and resource stays "None".
            String[] jidres = jidandres.split("/", 2);
            jid = jidres[0];
            resource = jidres[1];
        } catch (Exception e) {
        	jid = jidandres;
        }           
    	String type = pres.getType().toString();
    	Presence.Mode mode = pres.getMode();
        String modeStr = "";
        if (mode!=null) {
        	modeStr = mode.toString();
        }
        
        // The status text wins, then the mode, then the type. An available presence with neither
        // status nor mode shows "available".
        String state;
        String status = pres.getStatus();
        if (status != null) {
        	state = status.toString();
        } 
        else if (mode != null) {
        	state = mode.toString();
        }
        else {
        	state = type;
        }
        
        Log.d(TAG,jidandres+" <"+jid+"/"+resource+"> | type: "+type+" | mode: "+modeStr+" | state: "+state);
        // By default the bare JID doubles as the alias and the colour is 0; the branches below may
        // replace both.
        RosterItem item = new RosterItem(jid, resource, type, modeStr, state, jid, 0);         
    	// A known contact is updated in place, so its alias, colour and avatar are kept and no
    	// vCard is fetched again.
    	if (rosterhash.containsKey(jid)) {
    		RosterItem ri = rosterhash.get(jid);
    		ri.setStatus(item.getStatus());
    		ri.setMode(item.getMode());
    		ri.setType(item.getType());
    		ri.setResource(resource);
    	}
    	else {
    		// A roster contact gets its alias, if one is set, and the next colour from the cycle.
    		// Our own bare JID becomes "Me" in gray. Anyone else keeps the defaults.
    		RosterEntry ri = roster.getEntry(jid);
    		if (ri != null) {
    			String alias = ri.getName();
    			if (alias != null) {
    				item.setAlias(alias);
    			}
    			int jidcolor = newColor();
    			item.setColor(jidcolor);

		      } else if (jid.equals(myBareJID)) {
		    	  item.setAlias("Me");
		    	  item.setColor(me_color);      	  
		      } else {
		    	  Log.d(TAG,"jid "+jid+" not equal to my bare jid");
		      }	          	      

          rosterhash.put(jid, item);

          // load avatar
          VCard card = new VCard(); 
          try {
              card.load(connection, jid);
              byte[] avatar = card.getAvatar();
              if (avatar != null) {
                  Log.i(TAG,"avatar found for "+jid+" size: "+ avatar.length);
                  Bitmap avatar_bm = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
                  item.setAvatar(avatar_bm);
              }
          } catch (XMPPException e) {
              Log.e(TAG, e.toString());
              Log.e(TAG, "no vcard found for "+jid);
          }
    	}
    	//refresh the roster list
        Intent mi = new Intent("nl.lorvaria.xmppclient.REFRESH_ROSTER");
        sendBroadcast(mi);       
    }        
        
    /**
     * Marks a tab other than the current one, for example when something new arrives there.
     * Nothing here undoes it; the title is only reset by onTabChanged when that tab becomes the
     * last one left.
     */
    public void highlightTab(int tabnr) {
    	if (tabnr != lastTab) {
			TextView tv1 = (TextView)tabHost.getTabWidget().getChildAt(tabnr).findViewById(android.R.id.title);
			tv1.setTextColor(this.getResources().getColorStateList(R.color.app_main_color));
    	}
    }
    
    /**
     * Greys the title of the tab being left and whitens the new one. Each is in its own try, so a
     * missing title view on one tab does not stop the other being recoloured.
     */
    public void onTabChanged(String tabId) {
    	Integer currTab = tabHost.getCurrentTab();
    	if (currTab!= lastTab) {

			try {
				TextView tv = (TextView)tabHost.getTabWidget().getChildAt(lastTab).findViewById(android.R.id.title);
				tv.setTextColor(this.getResources().getColorStateList(R.color.jid_gray));
			} catch (Exception e) {
				Log.w(TAG,"tv error");
				Log.e(TAG, e.toString());
			}
			try {
				TextView tv1 = (TextView)tabHost.getTabWidget().getChildAt(currTab).findViewById(android.R.id.title);
				tv1.setTextColor(this.getResources().getColorStateList(R.color.jid_white));
			} catch (Exception e) {
				Log.w(TAG,"tv1 error");
				Log.e(TAG, e.toString());
			}
    	}
    	// Index 1 is the messages tab added second in onCreate. Focus goes to a static field of
    	// MessageView.
    	if (currTab.equals(1)) {
    		MessageView.sendText.requestFocus();
    	}
		// Updated even when the tab did not change, so highlightTab and the next change compare
		// against the tab now shown.
		lastTab = currTab;   	
    }
        
    /**
     * Cleared before the superclass call, so chat messages arriving from now on post
     * notifications.
     */
    @Override
    public void onPause() {
    	isInFront = false;
    	super.onPause();
    }

    /**
     * Coming to the front removes the app's notifications and restarts the counter at 1.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	isInFront=true;
    	nh.clear(this);
    }
    
    /**
     * The packet listeners are removed only while the connection is still authenticated; the file
     * transfer listener is always removed. ftManager is set in onCreate, so this assumes onCreate
     * completed.
     */
    @Override
    public void onDestroy() {
        if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {   	
        	Log.d(TAG,"null connection");
        }
        else {
        	connection.removePacketListener(p_plistener);
        	connection.removePacketListener(m_plistener);
        }
        ftManager.removeFileTransferListener(ftListener);
    	super.onDestroy();
    }
    
    public void switchTab(int tab) { 
        tabHost.setCurrentTab(tab); 
    }
    
    /**
     * Static and called from the listener thread, it depends on prefs, audioManager and soundPool
     * set by onCreate. The volume is the music stream's current level over its maximum: 7 of 15
     * plays at about 0.47 on both channels. A rate of 0.5 plays at half speed, and repeat 0 plays
     * once.
     */
    public static void playSound(int soundID) {
    	boolean enableSound = prefs.getBoolean("cb_sound", true); 
    	if (enableSound) {
    		int repeat = 0;
    		float rate = 0.5f;
    		float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    		float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    		float volume = actualVolume / maxVolume;
    		soundPool.play(soundID, volume, volume, 1, repeat, rate);
    	}
    }
    
    /**
     * The six colours in this order are what newColor cycles through for roster contacts.
     */
    public void initColor() {
    	jidcolor.add(this.getResources().getColor(R.color.jid_green));
    	jidcolor.add(this.getResources().getColor(R.color.jid_lightblue));
		jidcolor.add(this.getResources().getColor(R.color.jid_yellow));
		jidcolor.add(this.getResources().getColor(R.color.jid_purple));
		jidcolor.add(this.getResources().getColor(R.color.jid_red));
		jidcolor.add(this.getResources().getColor(R.color.jid_orange));   		

    }
    
    /**
     * Post-increment returns the colour at the old index: with six colours and coloridx 7 it
     * returns index 1, and coloridx becomes 8.
     */
    public Integer newColor() {
    	return jidcolor.get(coloridx++ % jidcolor.size()); 	
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.layout.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Menu items are matched by their displayed title, so the string resources must equal the menu
	 * titles. The send-file entry matches the literal title "sendfile".
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle().equals(getString(R.string.menu_preferences))) {
			Intent prefintent = new Intent(this,MyPreferences.class);
			startActivityForResult(prefintent, 0);
		}
		else if (item.getTitle().equals(getString(R.string.menu_subscribe))) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(getString(R.string.subscribe_to_title));
			ad.setMessage(R.string.jid);
			
			final EditText jidText = new EditText(this);
			ad.setView(jidText);
			
			ad.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	// With no live session the dialog reopens the login screen instead; otherwise
			    	// the typed text is sent as the subscribe target without checking it.
			    	if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
						reconnect();
					}
					else {
			    		String jid = jidText.getText().toString();
			    		Presence pres = new Presence(Presence.Type.subscribe);
			    		pres.setTo(jid);
			    		connection.sendPacket(pres);
					}
			    }
			});

			ad.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    }
			});
			ad.show();
		}
		else if (item.getTitle().equals(getString(R.string.menu_about))) {
				String app_ver = "";
				try
				{
					// If the package lookup fails, the version stays empty and the dialog still
					// opens.
					app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				}
				catch (PackageManager.NameNotFoundException e) {
					Log.v(TAG, e.getMessage());
				}
				String about = getString(R.string.pref_about_version)+" "+app_ver+"<br>";
				about += getString(R.string.pref_about_text)+"<br>"; 
				about += "<a href=\"http://www.client-site.example/xmpp-client\">http://www.client-site.example/</a>";							   
		    	AlertDialog ad = new AlertDialog.Builder(this).create();
		    	ad.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.pref_done), new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		        	}
		    	});
		    	ad.setTitle(R.string.app_name);
		    	ad.setIcon(R.drawable.icon);				
		    	// The plain message must be set before show so the dialog creates its message
		    	// TextView. After show, that view is found and given the parsed HTML and
		    	// LinkMovementMethod so the link can be tapped.
		    	ad.setMessage(about);				
		    	ad.show();
		    	// render the html of the about text
		    	TextView tv = (TextView)ad.findViewById(android.R.id.message);
		    	tv.setText(Html.fromHtml(about));
		    	tv.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else if (item.getTitle().equals(getString(R.string.menu_quit))) {
            // Disconnects only when the session is authenticated, and finishes the activity either
            // way.
            if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
            }
            else {
            connection.disconnect();
            }
			finish();
		}
		else if (item.getTitle().equals("sendfile")) {
            sendMyFile("user@xmpp.example/Smack");
        }		
		return super.onOptionsItemSelected(item);      
	}
	
	/**
	 * Sends a fixed file from the external storage root to the given JID on a background thread,
	 * using its own FileTransferManager. It polls up to 100 times at one-second intervals and
	 * cancels the transfer on error.
	 */
	private void sendMyFile(final String toJID) {

	final Thread thread = new Thread()
	{
	  public void run() {

    // Create the file transfer manager
	FileTransferManager manager = new FileTransferManager(connection);

	FileTransferNegotiator.setServiceEnabled(connection, true);
			
	File dir = Environment.getExternalStorageDirectory();
	File file = new File(dir,"android_slotjes2.png");
			
	OutgoingFileTransfer transfer = manager.createOutgoingFileTransfer(toJID);
	
	Log.i(TAG,"outgoing filetransfer is created");

	// The timeout is static, so 50000 ms applies to every outgoing transfer created after this
	// point.
	OutgoingFileTransfer.setResponseTimeout(50000);
	try {
		// A missing file prints the stack trace and ends the thread before any polling.
		transfer.sendStream(new FileInputStream(file), file.getName(), file.length(), "dd");
	} catch (FileNotFoundException e) {
		e.printStackTrace();
		return;
	}
	Log.i(TAG,"sending file");
	int maxcount = 100;
		// Stops when the transfer is done, when an error cancels it, or after 100 passes, about
		// 100 seconds. An interrupt is logged and the loop goes on.
		for (int count = 0; !transfer.isDone() && count < maxcount; count++) {
			try {
				Thread.sleep(1000);
				
				Log.i(TAG,"sending file status "+transfer.getStatus()+"progress: "+transfer.getProgress()+" ["+count+"]");
				if (transfer.getStatus() == FileTransfer.Status.error) {
					transfer.cancel();
					break;
				}
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		Log.i(TAG,"sending file done");
	  }
	};
	thread.start();
   }
		
	/**
	 * An inner class, so it reaches the outer activity's getString and the static prefs while
	 * building notifications.
	 */
	public class NotifierHelper implements IDebugSwitch {
	    private static final String TAG = "NotifierHelper";
	    
	    /**
	     * The single id means each new notification replaces the previous one; the growing number
	     * field shows how many have come in.
	     */
	    private static final int NOTIFY_1 = 0x00001001;
	
	    public NotifierHelper() {
	
	    }
	    
	    public void sendNotification(Activity caller, Class<?> activityToLaunch, String title, String msg, int numberOfEvents) {
	
	        NotificationManager notifier = (NotificationManager) caller.getSystemService(
	                    Activity.NOTIFICATION_SERVICE);
	        
	        // The icon, ticker and time given here are overwritten on the following lines.
	        Notification notify = new Notification(R.drawable.icon, "", System
	                    .currentTimeMillis());
	        
	        notify.icon = R.drawable.icon; // icon that appears in the phone's status bar
	        notify.tickerText = getString(R.string.notif_new_jabber_message);    
	        notify.when = System.currentTimeMillis(); //time it was posted
	        notify.number = numberOfEvents;
	
	        notify.flags |= Notification.FLAG_AUTO_CANCEL; //cancelled when it's clicked
	        notify.flags |= Notification.FLAG_NO_CLEAR; //not removed by clear all
	      
	        // LED flashing is opt-in (default false) and blinks 500 ms on, 500 ms off.
	        if (prefs.getBoolean("cb_flash", false)) {
	        	if(IDebugSwitch.debug) {
	        		Log.i(TAG, "Flashing...");
	        	}
	        	notify.flags |= Notification.FLAG_SHOW_LIGHTS;
	        	notify.ledARGB = 0xFF00FFFF;
	        	notify.ledOnMS = 500;
	        	notify.ledOffMS = 500;
	        }
	        // Vibration is opt-in. Android reads the array as alternating off and on durations in
	        // milliseconds, starting with a delay.
	        if (prefs.getBoolean("cb_vibrate", false)) {
	        	if(IDebugSwitch.debug) {
	        		Log.i(TAG, "Vibrating...");
	        	}
	        	notify.vibrate = new long[] {100, 200, 200, 200, 200, 200, 1000, 200, 200, 200, 1000, 200};
	        }
	
	        Intent toLaunch = new Intent(caller, activityToLaunch); // Intent to launch Activity
	
	        // Tapping the notification opens activityToLaunch, which here is MasterView itself.
	        PendingIntent intentBack = PendingIntent.getActivity(caller, 0, toLaunch, 0);
	        
	        // Title and text are shown in the notification drawer; here they are the sender's bare
	        // JID and the message body.
	        notify.setLatestEventInfo(caller, title, msg, intentBack);
	        notifier.notify(NOTIFY_1, notify);
	    }
	    
	    /**
	     * Cancels every notification this app has posted, not only NOTIFY_1, and resets the
	     * counter so the next notification shows 1.
	     */
	    public void clear(Activity caller) {
	        NotificationManager notifier = (NotificationManager) caller.getSystemService(
	                Activity.NOTIFICATION_SERVICE);
	        notifier.cancelAll();
	        if(IDebugSwitch.debug) {
	            Log.i(TAG, NEWMSGNR + " cleared");
	        }
	        NEWMSGNR = 1;
	    }
	}
	
	/**
	 * Its constant is implicitly static and final. It is set to true, so the flash, vibrate and
	 * clear log lines in NotifierHelper are always written.
	 */
	public interface IDebugSwitch {
	    public boolean debug = true;
	}
}
