package telnolor.vhosts;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import telnolor.xmpp.jid.JID;

/**
 * Stand-in for the host server's VHostManager, the component that holds the virtual hosts that
 * the server serves.
 */
public class VHostManager {

	private final Map<String, VHostItem> items = new ConcurrentHashMap<>();
	private final VHostRepository repository = new VHostRepository();

	public void addVHost(VHostItem item) {
		items.put(item.getDomain(), item);
	}

	public List<JID> getAllVHosts() {
		return items.keySet().stream().map(JID::jidInstanceNS).collect(Collectors.toList());
	}

	public VHostItem getVHostItem(String domain) {
		return items.get(domain);
	}

	public VHostRepository getComponentRepository() {
		return repository;
	}
}
