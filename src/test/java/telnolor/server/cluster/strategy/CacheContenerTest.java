/*
 * Exercises CacheContener and CacheContenerV2, which hold ConnectionRecordExt records per bare
 * JID, using four fixtures: alice's phone and tablet on node1, and alice's laptop and bob's pc on
 * node2. The tests check lookups by user, resource and node, and removal by connection and by
 * node. They also cover where the two classes differ once a user has no connection left. Finally,
 * they check that counts and per-user maps stay right when threads connect and disconnect at once.
 */
package telnolor.server.cluster.strategy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public class CacheContenerTest {

	private static final JID NODE1 = JID.jidInstanceNS("sess-man@node1");
	private static final JID NODE2 = JID.jidInstanceNS("sess-man@node2");
	private static final JID ALICE = JID.jidInstanceNS("alice@example.com");
	private static final BareJID BOB = JID.jidInstanceNS("bob@example.com").getBareJID();

	private final ConnectionRecordExt phone = record(NODE1, "alice@example.com/phone", "c2s@node1/1");
	private final ConnectionRecordExt laptop = record(NODE2, "alice@example.com/laptop", "c2s@node2/2");
	private final ConnectionRecordExt tablet = record(NODE1, "alice@example.com/tablet", "c2s@node1/3");
	private final ConnectionRecordExt bob = record(NODE2, "bob@example.com/pc", "c2s@node2/4");

	private static ConnectionRecordExt record(JID node, String userJid, String connectionId) {
		return new ConnectionRecordExt(node, JID.jidInstanceNS(userJid), JID.jidInstanceNS(connectionId));
	}

	@Test
	public void cachesConnectionsByUserAndNode() {
		CacheContener cache = new CacheContener();
		cache.usersConnected(phone, laptop, tablet, bob);
		// A new record equal to bob's in node, user and connection id is not counted again, so
		// there are 4 connections for 2 users.
		cache.usersConnected(record(NODE2, "bob@example.com/pc", "c2s@node2/4"));
		assertEquals(4, cache.connectionsSize());
		assertEquals(2, cache.mapSize());

		assertSame(laptop, cache.getConnectionRecord(laptop.getUserJid()));
		// Ids come in the order the connections were added: phone (1), laptop (2), tablet (3).
		// Nodes come in that order too, node1 once despite two connections.
		assertArrayEquals(new JID[]{phone.getConnectionId(), laptop.getConnectionId(), tablet.getConnectionId()},
				cache.getConnectionIdsForJid(ALICE.getBareJID()));
		assertEquals(Arrays.asList(NODE1, NODE2), cache.getNodesForJid(ALICE));
		assertEquals(new HashSet<>(Arrays.asList(phone, laptop, tablet)), cache.getConnectionRecords(ALICE.getBareJID()));

		Element presence = new Element("presence", null);
		cache.updatePresence(presence, laptop);
		assertSame(presence, laptop.getLastPresence());

		cache.userDisconnected(tablet);
		assertEquals(3, cache.connectionsSize());
		assertNull(cache.getConnectionRecord(tablet.getUserJid()));

		// Removing node2 drops laptop and bob and leaves phone, yet this class keeps bob's bare
		// JID, so mapSize stays 2.
		cache.removeAllForNode(NODE2);
		assertEquals(1, cache.connectionsSize());
		assertSame(phone, cache.getConnectionRecord(phone.getUserJid()));
		assertNull(cache.getConnectionRecord(laptop.getUserJid()));
		assertTrue(cache.containsJid(BOB));
		assertEquals(2, cache.mapSize());

		BareJID carol = JID.jidInstanceNS("carol@example.com").getBareJID();
		// For an unknown user CacheContener returns null from each lookup, whereas CacheContenerV2
		// returns an empty set.
		assertNull(cache.getConnectionIdsForJid(carol));
		assertNull(cache.getConnectionRecords(carol));
		assertNull(cache.getNodesForJid(JID.jidInstanceNS("carol@example.com/home")));

		cache.setSync(false);
		assertTrue(cache.needsSync());
		assertFalse(cache.hasCompleteJidsInfo());
	}

	@Test
	public void v2DropsAUsersMapWithTheirLastConnection() {
		CacheContenerV2 cache = new CacheContenerV2();
		cache.usersConnected(phone, laptop, tablet, bob);
		// In CacheContenerV2, bob's entry goes with his only connection.
		cache.userDisconnected(bob);
		assertFalse(cache.containsJid(BOB));
		assertEquals(1, cache.mapSize());

		// alice keeps her entry while laptop on node2 remains, and loses it with that last
		// connection.
		cache.removeAllForNode(NODE1);
		assertTrue(cache.containsJid(ALICE.getBareJID()));
		cache.removeAllForNode(NODE2);
		assertFalse(cache.containsJid(ALICE.getBareJID()));
		assertEquals(0, cache.mapSize());
		assertEquals(0, cache.connectionsSize());
		assertEquals(Collections.emptySet(), cache.getConnectionRecords(ALICE.getBareJID()));
	}

	@Test
	public void v2MovesARecordToItsNewConnectionIdAndFindsTheNodeOfAResource() {
		CacheContenerV2 cache = new CacheContenerV2();
		cache.usersConnected(phone, laptop, tablet);
		Element presence = new Element("presence", null);
		cache.updatePresence(presence, laptop);
		JID newId = JID.jidInstanceNS("c2s@node2/5");
		// The changed record moves to the end of the id order and keeps its presence.
		cache.userChangedConnId(ALICE.getBareJID(), laptop.getConnectionId(), newId);
		assertArrayEquals(new JID[]{phone.getConnectionId(), tablet.getConnectionId(), newId},
				cache.getConnectionIdsForJid(ALICE.getBareJID()));
		ConnectionRecordExt moved = cache.getConnectionRecord(laptop.getUserJid());
		assertEquals(newId, moved.getConnectionId());
		assertSame(presence, moved.getLastPresence());

		// A full JID gives the node of that resource alone, while a JID without a resource gives
		// each node of the user.
		assertEquals(Collections.singletonList(NODE2), cache.getNodesForJid(laptop.getUserJid()));
		assertEquals(Arrays.asList(NODE1, NODE2), cache.getNodesForJid(ALICE));
	}

	@Test
	public void countsEveryConnectionOfUsersConnectingAndLeavingAtOnce() throws InterruptedException {
		CacheContener cache = new CacheContener();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			String user = "user" + t + "@example.com/home";
			threads[t] = new Thread(() -> {
				// Connection ids repeat across threads, but users differ. After 80000 connects and
				// as many disconnects, the count must be back at 0.
				for (int i = 0; i < 20000; i++) {
					ConnectionRecordExt rec = record(NODE1, user, "c2s@node1/" + i);
					cache.usersConnected(rec);
					cache.userDisconnected(rec);
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(0, cache.connectionsSize());
	}

	@Test
	public void v2KeepsAConnectionWhoseMapWasReplacedBeforeItWasStored() throws InterruptedException {
		CacheContenerV2 cache = new CacheContenerV2();
		cache.usersConnected(phone);
		Map<JID, ConnectionRecordExt> first = ((Map<BareJID, Map<JID, ConnectionRecordExt>>) cache.getInternalData())
				.get(ALICE.getBareJID());
		Thread connecting = new Thread(() -> cache.usersConnected(laptop));
		synchronized (first) {
			connecting.start();
			// Waits until the connecting thread is blocked, which the test takes to mean it is
			// waiting on the first map's monitor.
			while (connecting.getState() != Thread.State.BLOCKED) {
				Thread.yield();
			}
			// Monitors are reentrant, so these calls are not held up. Phone's removal drops the
			// first map, and tablet's connection creates a new one.
			cache.userDisconnected(phone);
			cache.usersConnected(tablet);
		}
		connecting.join();
		// Once released, laptop must land beside tablet in the current map, not in the dropped
		// one.
		assertEquals(new HashSet<>(Arrays.asList(laptop, tablet)), cache.getConnectionRecords(ALICE.getBareJID()));
		assertEquals(2, cache.connectionsSize());
	}
}
