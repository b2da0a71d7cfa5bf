/*
 * Holds one roster contact's address, resource, presence type, mode and status text, plus the
 * alias, text color and avatar used to draw its row. The display helpers pick the alias or fall
 * back to the address, and the presence checks compare type, mode and status against fixed
 * strings.
 */
package nl.lorvaria.xmppclient;

import android.graphics.Bitmap;

public class RosterItem {
	public String jid;
	private String resource;
	private String type;
	private String mode;
	private String status;
	public String alias;
	public int color;
	public Bitmap avatar;
	
	public RosterItem(String pjid, String presource, String ptype, String pmode, String pstatus, String palias, int pcolor) {
		jid 	 = pjid;
		resource = presource;
		type     = ptype;
		mode     = pmode;
		status   = pstatus;
		alias	 = palias;
		color	 = pcolor;
	}

	public String getJID() {
		return jid;
	}
	
	public String getFullJID() {
		// Joins the bare address and resource with a slash, e.g. jid "ann@host" and resource
		// "phone" give "ann@host/phone"; String.valueOf turns a null jid into "null".
		String fulljid = new StringBuilder(String.valueOf(jid)).append("/").append(resource).toString();
		return fulljid;
	}
	
	public String getResource() {
		return resource;
	}
	
	public String getType() {
		return type;
	}

	public String getMode() {
		return mode;
	}

	public String getStatus() {
		return status;
	}

	public String getAlias() {
		return alias;
	}

	public int getColor() {
		return color;
	}

	public Bitmap getAvatar() {
		return avatar;
	}

	public String getAliasOrJID() {
		// An empty alias means none was set, so the bare address is shown instead.
		String a = alias.equals("") ? jid : alias;
		return a;
	}

	public String getAliasOrJIDResource() {
		String a = getAliasOrJID();
		// A resource of "None" counts as no resource, so only a real one is appended, e.g.
		// "Ann/phone".
		if (!resource.equals("None")) {
			a = new StringBuilder(String.valueOf(a)).append("/").append(resource).toString();
		}
		return a;
	}

	public void setStatus(String p_status) {
		// Null is stored as an empty string so status stays non-null for the equals calls in
		// isAway and isDnD.
		if (p_status == null) {
			status = "";
		} else {
			status = p_status;
		}
	}

	public void setMode(String p_mode) {
		mode = p_mode;
	}


	public void setResource(String p_resource) {
		resource = p_resource;
	}

	public void setType(String p_type) {
		type = p_type;
	}

	public void setAlias(String p_alias) {
		alias = p_alias;
	}

	public void setColor(int p_color) {
		color = p_color;
	}

	public void setAvatar(Bitmap p_avatar) {
		avatar = p_avatar;
	}


	public Boolean isAvailable() {
		return type.equals("available");
	}

	public Boolean isAway() {
		// Extended away ("xa") counts as away, and either the status text or the mode may carry
		// the value.
		return status.equals("away") || mode.equals("away") || status.equals("xa") || mode.equals("xa");
	}

	public Boolean isDnD() {
		return status.equals("dnd") || mode.equals("dnd");
	}
}
