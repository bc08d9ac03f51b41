package telnolor.server.cluster.strategy;

import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

/**
 * One user connection held in the cluster cache: the node that holds it, the user's full JID,
 * the connection id, and the last presence the user sent on it.
 */
public class ConnectionRecordExt {

	private final JID node;
	private final JID userJid;
	private JID connectionId;
	private Element lastPresence = null;

	public ConnectionRecordExt(JID node, JID userJid, JID connectionId) {
		this.node = node;
		this.userJid = userJid;
		this.connectionId = connectionId;
	}

	public JID getNode() {
		return node;
	}

	public JID getUserJid() {
		return userJid;
	}

	public JID getConnectionId() {
		return connectionId;
	}

	public void setConnectionId(JID connectionId) {
		this.connectionId = connectionId;
	}

	public Element getLastPresence() {
		return lastPresence;
	}

	public void setLastPresence(Element lastPresence) {
		this.lastPresence = lastPresence;
	}

	@Override
	public String toString() {
		return "node: " + node + ", user: " + userJid + ", connection: " + connectionId;
	}

}
