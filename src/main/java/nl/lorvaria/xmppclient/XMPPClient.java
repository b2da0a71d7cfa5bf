/*
 * Logs in from a form. onCreate fills the fields from the private "xmppprefs" preferences, with
 * port 5222, SASL on and TLS off as defaults, and wires the button to login. login parses the
 * port, builds a Smack configuration from the fields and check boxes, then connects and logs in.
 * Only after both succeed does it save the typed values, publish the connection and the parts of
 * the JID in the static fields, start MasterView and finish. A failure shows a toast and leaves
 * the screen open with nothing saved.
 */
package nl.lorvaria.xmppclient;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The login screen: connects and logs in with the values typed, remembers them and opens
 * MasterView, which picks up the connection and the JIDs from the statics below.
 */
public class XMPPClient extends Activity {

	private static final String TAG = "XMPPClient";
	/**
	 * Written only at the end of a successful login, so it holds the last connection that logged
	 * in; other code, the tests included, reads it directly.
	 */
	public static XMPPConnection connection;
	public static String myJID;
	public static String myBareJID;
	public static String myResource;
	/**
	 * Assigned in onCreate, so it stays null until this activity has been created at least once.
	 */
	public static SharedPreferences xmppprefs;
	private EditText hostText;
	private EditText portText;
	private EditText serviceText;
	private EditText usernameText;
	private EditText passwordText;
	private CheckBox tlsRequired;
	private CheckBox saslEnabled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		xmppprefs = getSharedPreferences("xmppprefs", MODE_PRIVATE);
		hostText = (EditText) findViewById(R.id.hostText);
		portText = (EditText) findViewById(R.id.portText);
		serviceText = (EditText) findViewById(R.id.serviceText);
		usernameText = (EditText) findViewById(R.id.usernameText);
		passwordText = (EditText) findViewById(R.id.passwordText);
		tlsRequired = (CheckBox) findViewById(R.id.TLSRequired);
		saslEnabled = (CheckBox) findViewById(R.id.SASLEnabled);
		hostText.setText(xmppprefs.getString("host", ""));
		// These defaults apply only to keys that have never been saved; after a login the saved
		// strings are shown instead.
		portText.setText(xmppprefs.getString("port", "5222"));
		serviceText.setText(xmppprefs.getString("service", ""));
		usernameText.setText(xmppprefs.getString("username", ""));
		passwordText.setText(xmppprefs.getString("password", ""));
		tlsRequired.setChecked(xmppprefs.getBoolean("tls", false));
		saslEnabled.setChecked(xmppprefs.getBoolean("sasl", true));
		Button login = (Button) findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		String host = hostText.getText().toString();
		String port = portText.getText().toString();
		String service = serviceText.getText().toString();
		String username = usernameText.getText().toString();
		String password = passwordText.getText().toString();
		int portnr;
		try {
			// A value such as "52x2" throws here, so login stops with a toast before any
			// connection is made.
			portnr = Integer.parseInt(port);
		} catch (NumberFormatException e) {
			Toast.makeText(this, getString(R.string.error_port_must_be_number), Toast.LENGTH_LONG).show();
			return;
		}
		ConnectionConfiguration connConfig = new ConnectionConfiguration(host, portnr, service);
		// With the box unchecked the mode is enabled, which still uses TLS when the server offers
		// it.
		connConfig.setSecurityMode(tlsRequired.isChecked() ? ConnectionConfiguration.SecurityMode.required
				: ConnectionConfiguration.SecurityMode.enabled);
		connConfig.setSASLAuthenticationEnabled(saslEnabled.isChecked());
		// MasterView listens for presences only from its onCreate, and the roster's state spinner
		// sends the first presence; sent here, the answers of contacts already online would be lost.
		connConfig.setSendPresence(false);
		XMPPConnection conn = new XMPPConnection(connConfig);
		try {
			conn.connect();
			// login needs the open connection that connect sets up, so the order of these two
			// calls matters.
			conn.login(username, password);
		} catch (XMPPException e) {
			Log.e(TAG, e.toString());
			// Closes a connection that opened but failed to log in, so it is not left open.
			conn.disconnect();
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			return;
		}
		// Saved only after success, so a failed attempt keeps the last working values; commit
		// writes them synchronously.
		xmppprefs.edit().putString("host", host).putString("port", port).putString("service", service)
				.putString("username", username).putString("password", password)
				.putBoolean("tls", tlsRequired.isChecked()).putBoolean("sasl", saslEnabled.isChecked()).commit();
		connection = conn;
		myJID = conn.getUser();
		myBareJID = StringUtils.parseBareAddress(myJID);
		myResource = StringUtils.parseResource(myJID);
		startActivity(new Intent(this, MasterView.class));
		// Finishing takes the login screen off the back stack, so Back from MasterView does not
		// return to it.
		finish();
	}
}
