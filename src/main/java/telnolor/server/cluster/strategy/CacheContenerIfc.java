package telnolor.server.cluster.strategy;

import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * Common operations of the connection-record caches, implemented by CacheContener and
 * CacheContenerV2: sync flag, per-node removal, lookup, connect and disconnect.
 */
public interface CacheContenerIfc {

	void setSync(boolean sync);

	void removeAllForNode(JID stanzaFrom);

	boolean containsJid(BareJID bareJid);


	ConnectionRecordExt getConnectionRecord(JID recipientJid);

	void userDisconnected(ConnectionRecordExt conRec);

	void usersConnected(ConnectionRecordExt... connRecords);

}
