/*
 * Caches, per bare JID, the connection records of users across cluster nodes, like CacheContener,
 * but drops a user's inner map once it becomes empty. The outer map is a ConcurrentHashMap, and
 * each inner map is guarded by locking on itself. Removal uses remove(key, map) so that only that
 * exact instance is dropped. usersConnected re-checks under the inner lock that its map is still
 * the installed one. Atomic counters of connections and inner maps rise and fall with these
 * insertions and removals.
 */
package telnolor.server.cluster.strategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.sys.OnlineJidsReporter;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public class CacheContenerV2
		implements CacheContenerIfc, OnlineJidsReporter {
	private static final Logger LOG = Logger.getLogger(CacheContenerV2.class.getName());

	private final ConcurrentMap<BareJID, Map<JID, ConnectionRecordExt>> connections = new ConcurrentHashMap<>();
	private final AtomicInteger connectionsCount = new AtomicInteger();
	private final AtomicInteger mapsCount = new AtomicInteger();
	/**
	 * Plain field set through setSync and read by needsSync and hasCompleteJidsInfo.
	 */
	private boolean synced = true;

	public CacheContenerV2() {
	}

	public int connectionsSize() {
		return connectionsCount.get();
	}

	public boolean containsJid(BareJID bareJid) {
		return connections.containsKey(bareJid);
	}

	public boolean containsJidLocally(BareJID bareJID) {
		return false;
	}

	public boolean containsJidLocally(JID jid) {
		return false;
	}

	public int mapSize() {
		return mapsCount.get();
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
		// Users may be added or removed while this loop runs; the ConcurrentHashMap iterator is
		// weakly consistent and tolerates that.
		for (Map.Entry<BareJID, Map<JID, ConnectionRecordExt>> userJidRec : connections.entrySet()) {
			Map<JID, ConnectionRecordExt> map = userJidRec.getValue();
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
				// Removal happens while still holding the inner lock, so a usersConnected call
				// waiting on this map finds it gone and re-adds it.
				if (map.isEmpty()) {
					// Conditional removal: if a different map is installed under this key by now,
					// that map stays and the count is unchanged.
					if (connections.remove(userJidRec.getKey(), map)) {
						mapsCount.decrementAndGet();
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
				if (map.remove(rec.getConnectionId()) != null) {
					connectionsCount.decrementAndGet();
					// Removing the last record also drops the user's map, so containsJid turns
					// false once all of a user's connections are gone.
					if (map.isEmpty()) {
						if (connections.remove(rec.getUserJid().getBareJID(), map)) {
							mapsCount.decrementAndGet();
						}
					}
				}
			}
		}
	}

	public void usersConnected(ConnectionRecordExt... recs) {
		for (ConnectionRecordExt rec : recs) {
			Map<JID, ConnectionRecordExt> map = connections.get(rec.getUserJid().getBareJID());
			if (map == null) {
				map = new LinkedHashMap<>(2);
				// putIfAbsent settles races between threads creating a user's first map; the
				// losing thread adopts the installed map and does not count it.
				Map<JID, ConnectionRecordExt> existing = connections.putIfAbsent(rec.getUserJid().getBareJID(), map);
				if (existing != null) {
					map = existing;
				} else {
					mapsCount.incrementAndGet();
				}
			}
			Map<JID, ConnectionRecordExt> current;
			synchronized (map) {
				// Between the lookup and taking the lock, the map may have emptied and been
				// removed by another thread. It is re-added, and counted, if the key is absent.
				current = connections.putIfAbsent(rec.getUserJid().getBareJID(), map);
				if (current == null) {
					mapsCount.incrementAndGet();
					current = map;
				}
				// If a different map is installed, nothing is put into the stale one. Replacing a
				// record under the same id leaves the count unchanged.
				if (current == map && map.put(rec.getConnectionId(), rec) == null) {
					connectionsCount.incrementAndGet();
				}
			}
			// If another thread installed a new map meanwhile, the record is stored in that one.
			if (current != map) {
				usersConnected(rec);
			}
		}
	}

	/**
	 * Moves the user's connection record from the old connection id to the new one,
	 * updating the record's connection id as well.
	 */
	public void userChangedConnId(BareJID userId, JID oldConnectionId, JID newConnectionId) {
		Map<JID, ConnectionRecordExt> map = connections.get(userId);
		if (map != null) {
			synchronized (map) {
				// An unknown user or old id leaves everything as it was; the connection and map
				// counts are not touched, since a record is only moved.
				ConnectionRecordExt oldConn = map.remove(oldConnectionId);
				if (oldConn != null) {
					oldConn.setConnectionId(newConnectionId);

					map.put(newConnectionId, oldConn);
				}
			}
		}
	}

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
		// Unlike CacheContener, an unknown user gives an empty set rather than null.
		Set<ConnectionRecordExt> result = Collections.emptySet();
		Map<JID, ConnectionRecordExt> map = connections.get(bareJID);
		if (map != null) {
			synchronized (map) {
				result = new LinkedHashSet<>(map.values());
			}
		}
		return result;
	}

	public Object getInternalData() {
		return connections;
	}

	public List<JID> getNodesForJid(JID jid) {
		// Null when the user has no map; a full JID whose resource matches no record gives an
		// empty list.
		List<JID> result = null;
		Map<JID, ConnectionRecordExt> map = connections.get(jid.getBareJID());
		if (map != null) {
			synchronized (map) {
				int size = map.size();
				if (size > 0) {
					result = new ArrayList<>(size);
					for (ConnectionRecordExt record : map.values()) {
						// for a full JID only the matching resource is taken into account
						boolean otherResource = (jid.getResource() != null) && !record.getUserJid().equals(jid);
						if (otherResource) {
							continue;
						}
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
