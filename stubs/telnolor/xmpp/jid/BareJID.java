package telnolor.xmpp.jid;

/**
 * Stand-in for the host server's BareJID: a user's address without a resource, local@domain.
 * Made by JID.getBareJID(); ordered by its text, as it keys a sorted map in CacheContener.
 */
public class BareJID
		implements Comparable<BareJID> {

	private final String jid;

	BareJID(String jid) {
		this.jid = jid;
	}

	@Override
	public int compareTo(BareJID other) {
		return jid.compareTo(other.jid);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BareJID && jid.equals(((BareJID) other).jid);
	}

	@Override
	public int hashCode() {
		return jid.hashCode();
	}

	@Override
	public String toString() {
		return jid;
	}
}
