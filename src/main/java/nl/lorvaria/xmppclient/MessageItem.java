/*
 * Holds one chat message: sender, recipient, body, a color that is -1 until setColor, and the time
 * the object was created. getDateFormat formats that creation time with a new SimpleDateFormat on
 * each call, using the default locale and time zone.
 */
package nl.lorvaria.xmppclient;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageItem {
	public int color;
	public String fromJID;
	public String toJID;
	public String msg;
	public Date timestamp;

	public MessageItem(String fjid, String tjid, String m) {
		fromJID = fjid;
		toJID = tjid;
		msg = m;
		timestamp = new Date();
		color = -1;
	}

	public String getFromJID() {
		return fromJID;
	}

	public String getToJID() {
		return toJID;
	}

	public String getMsg() {
		return msg;
	}

	public Date getDate() {
		return timestamp;
	}

	public String getDateFormat(String format) {
		return new SimpleDateFormat(format).format(timestamp);
	}

	public int getColor() {
		return this.color;
	}

	public void setFromJID(String jid) {
		if (jid != null) {
			this.fromJID = jid;
		} else {
			this.fromJID = "nulll";
		}
	}

	public void setMsg(String m) {
		this.msg = m;
	}

	public void setColor(int c) {
		this.color = c;
	}

}
