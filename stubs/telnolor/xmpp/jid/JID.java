package telnolor.xmpp.jid;

import java.util.Objects;

/**
 * Stand-in for the host server's JID: an address local@domain/resource, the local part and the
 * resource optional. It parses the text as given and checks nothing.
 */
public class JID {

	private final BareJID bareJid;
	private final String domain;
	private final String resource;

	private JID(BareJID bareJid, String domain, String resource) {
		this.bareJid = bareJid;
		this.domain = domain;
		this.resource = resource;
	}

	public static JID jidInstanceNS(String jid) {
		int slash = jid.indexOf('/');
		String bare = slash < 0 ? jid : jid.substring(0, slash);
		String resource = slash < 0 ? null : jid.substring(slash + 1);
		return new JID(new BareJID(bare), bare.substring(bare.indexOf('@') + 1), resource);
	}

	public BareJID getBareJID() {
		return bareJid;
	}

	public String getDomain() {
		return domain;
	}

	public String getResource() {
		return resource;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof JID && bareJid.equals(((JID) other).bareJid) &&
				Objects.equals(resource, ((JID) other).resource);
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return resource == null ? bareJid.toString() : bareJid + "/" + resource;
	}
}
