/*
 * Caches, per bare JID, the connection records of users across cluster nodes, each user's records
 * held in a small insertion-ordered map keyed by connection id. The outer map is a concurrent
 * sorted map, and each inner map is guarded by locking on itself. usersConnected also locks the
 * outer map so that only one inner map is created per user. Counts of connections and of maps are
 * kept alongside; this class removes no inner map, even an emptied one, so mapSize counts every
 * bare JID added so far.
 */
package telnolor.server.cluster.strategy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.sys.OnlineJidsReporter;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public class CacheContener
		implements CacheContenerIfc, OnlineJidsReporter {

	private static final Logger LOG = Logger.getLogger(CacheContener.class.getName());

	private final Map<BareJID, Map<JID, ConnectionRecordExt>> connections = new ConcurrentSkipListMap<>();
	private final AtomicInteger connectionsCount = new AtomicInteger();
	/**
	 * Written only while holding the lock on connections; volatile so that mapSize sees the latest
	 * value without that lock.
	 */
	private volatile int mapsCount = 0;
	/**
	 * Set from outside through setSync; needsSync reports it inverted and hasCompleteJidsInfo as
	 * it is.
	 */
	private boolean synced = true;

	public CacheContener() {
	}

	public int connectionsSize() {
		return connectionsCount.get();
	}

	public boolean containsJid(BareJID bareJid) {
		return connections.containsKey(bareJid);
	}

	/**
	 * Both overloads answer false, so this cache reports no JID as held locally.
	 */
	public boolean containsJidLocally(BareJID bareJID) {
		return false;
	}

	public boolean containsJidLocally(JID jid) {
		return false;
	}

	public int mapSize() {
		return mapsCount;
	}

	public boolean needsSync() {
		return !synced;
	}

	public void setSync(boolean sync) {
		this.synced = sync;
	}

	@Override
	public void removeAllForNode(JID node) {
		if (LOG.isLoggable(Level.FINEST)) {
			LOG.log(Level.FINEST, "Removing connections from cache for node: {0}", node);
		}
		// Emptied inner maps stay in the outer map, so containsJid stays true for a user whose
		// connections have all been removed.
		for (Map<JID, ConnectionRecordExt> map : connections.values()) {
			synchronized (map) {
				Iterator<Map.Entry<JID, ConnectionRecordExt>> it = map.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<JID, ConnectionRecordExt> entry = it.next();
					if (node.equals(entry.getValue().getNode())) {
						it.remove();
						connectionsCount.decrementAndGet();
						if (LOG.isLoggable(Level.FINEST)) {
							LOG.log(Level.FINEST, "Removed connection: {0}", entry.getValue());
						}
					} else {
						if (LOG.isLoggable(Level.FINEST)) {
							LOG.log(Level.FINEST, "Different node: {0}", entry.getValue());
						}
					}
				}
			}
		}
	}

	public void updatePresence(Element presence, ConnectionRecordExt rec) {
		Map<JID, ConnectionRecordExt> map = connections.get(rec.getUserJid().getBareJID());
		if (map != null) {
			synchronized (map) {
				ConnectionRecordExt existing = map.get(rec.getConnectionId());
				if (existing != null) {
					existing.setLastPresence(presence);
					if (LOG.isLoggable(Level.FINEST)) {
						LOG.log(Level.FINEST, "Last presence set for: {0}", existing);
					}
				}
			}
		}
	}

	public void userDisconnected(ConnectionRecordExt rec) {
		Map<JID, ConnectionRecordExt> map = connections.get(rec.getUserJid().getBareJID());
		if (map != null) {
			synchronized (map) {
				// The count drops only when a record was actually removed, so a repeated
				// disconnect does not lower it twice.
				if (map.remove(rec.getConnectionId()) != null) {
					connectionsCount.decrementAndGet();
				}
			}
		}
	}

	public void usersConnected(ConnectionRecordExt... recs) {
		for (ConnectionRecordExt rec : recs) {
			Map<JID, ConnectionRecordExt> map = null;
			// Locking the outer map makes the get-then-put atomic; without it two threads could
			// each install a map and one record would be lost.
			synchronized (connections) {
				map = connections.get(rec.getUserJid().getBareJID());
				if (map == null) {
					map = new LinkedHashMap<>(2);
					connections.put(rec.getUserJid().getBareJID(), map);
					++mapsCount;
				}
			}
			synchronized (map) {
				// Replacing a record under the same connection id leaves the count unchanged.
				if (map.put(rec.getConnectionId(), rec) == null) {
					connectionsCount.incrementAndGet();
				}
			}
		}
	}


	/**
	 * Null both for an unknown user and for a user whose map has been emptied.
	 */
	public JID[] getConnectionIdsForJid(BareJID jid) {
		JID[] result = null;
		Map<JID, ConnectionRecordExt> map = connections.get(jid);
		if (map != null) {
			synchronized (map) {
				int size = map.size();
				if (size > 0) {
					result = new JID[size];
					result = map.keySet().toArray(result);
				}
			}
		}
		return result;
	}

	/**
	 * Inner maps are keyed by connection id, so the record is found by scanning for an equal user
	 * JID; the first match wins, and null is returned when none matches.
	 */
	public ConnectionRecordExt getConnectionRecord(JID jid) {
		ConnectionRecordExt result = null;
		Map<JID, ConnectionRecordExt> map = connections.get(jid.getBareJID());
		if (map != null) {
			synchronized (map) {
				for (ConnectionRecordExt record : map.values()) {
					if (jid.equals(record.getUserJid())) {
						result = record;
						break;
					}
				}
			}
		}
		return result;
	}

	public Set<ConnectionRecordExt> getConnectionRecords(BareJID bareJID) {
		Set<ConnectionRecordExt> result = null;
		Map<JID, ConnectionRecordExt> map = connections.get(bareJID);
		if (map != null) {
			synchronized (map) {
				result = new LinkedHashSet<>(map.values());
			}
		}
		// Null, not an empty set, when the user has no map; an emptied map gives an empty set.
		return result;
	}

	public Object getInternalData() {
		return connections;
	}

	public List<JID> getNodesForJid(JID jid) {
		List<JID> result = null;
		Map<JID, ConnectionRecordExt> map = connections.get(jid.getBareJID());
		if (map != null) {
			synchronized (map) {
				int size = map.size();
				if (size > 0) {
					result = new ArrayList<>(size);
					for (ConnectionRecordExt record : map.values()) {
						// The contains check keeps each node once, in first-seen order; records on
						// n1, n2, n1 give [n1, n2].
						if (!result.contains(record.getNode())) {
							result.add(record.getNode());
						}
					}
				}
			}
		}
		return result;
	}

	public boolean hasCompleteJidsInfo() {
		return synced;
	}

}
