/*
 * Shows a room settings dialog over MUCView, filled in from the shared preferences. On OK it
 * passes server, room and alias to MUCView.initMUC, saves the three values back and closes. The
 * preferences are read in onStart, so onClick works only after the dialog has been started.
 */
package nl.lorvaria.xmppclient;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class MUCDialog extends Dialog implements android.view.View.OnClickListener {

	private MUCView mv;
	private EditText aliasET;
	private EditText roomET;
	private EditText serverET;
	SharedPreferences xmppprefs;

	public MUCDialog(MUCView view) {
		super(view);
		mv = view;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		setContentView(R.layout.mucsettings);
		// The preferences come from XMPPClient's static field on each start; onClick writes
		// through this reference.
		xmppprefs = XMPPClient.xmppprefs;
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setTitle("Room settings");
		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(this);
		// A missing key gives an empty field, as on first use.
		String servername = xmppprefs.getString("servername", "");
		String roomname = xmppprefs.getString("roomname", "");
		String aliasname = xmppprefs.getString("aliasname", "");
		serverET = (EditText) findViewById(R.id.servername);
		serverET.setText(servername);
		roomET = (EditText) findViewById(R.id.roomname);
		roomET.setText(roomname);
		aliasET = (EditText) findViewById(R.id.aliasname);
		aliasET.setText(aliasname);
		serverET.requestFocus();
	}

	public void onClick(View v) {
		String servername = getText(R.id.servername);
		String roomname = getText(R.id.roomname);
		String aliasname = getText(R.id.aliasname);
		// initMUC gets the values read from the fields before they are saved, so it does not
		// depend on the commit below.
		mv.initMUC(servername, roomname, aliasname);
		SharedPreferences.Editor ed = xmppprefs.edit();
		ed.putString("servername", serverET.getText().toString());
		ed.putString("roomname", roomET.getText().toString());
		ed.putString("aliasname", aliasET.getText().toString());
		// commit writes synchronously, so the next onStart shows these values.
		ed.commit();
		dismiss();
	}
	private String getText(int id) {
		EditText widget = (EditText) this.findViewById(id);
		return widget.getText().toString();
	}

}
