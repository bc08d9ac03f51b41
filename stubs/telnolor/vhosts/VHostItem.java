package telnolor.vhosts;

/**
 * Stand-in for the host server's VHostItem: one virtual host that the server serves, by its domain.
 */
public class VHostItem {

	private final String domain;

	public VHostItem(String domain) {
		this.domain = domain;
	}

	public String getDomain() {
		return domain;
	}
}
