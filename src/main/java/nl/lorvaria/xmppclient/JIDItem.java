/*
 * Holds a JID, an alias and a color; getAliasOrJID returns the alias unless it is empty, in which
 * case it returns the JID.
 */
package nl.lorvaria.xmppclient;

class JIDItem {
	String jid;
	String alias;
	Integer color;

	public JIDItem(String j, String a, Integer c) {
		jid = j;
		alias = a;
		color = c;
	}
	public String getAliasOrJID() {
		return alias.equals("") ? jid : alias;
	}
	public Integer getColor() {
		return color;
	}
}
