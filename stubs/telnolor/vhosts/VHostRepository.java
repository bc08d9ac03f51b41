package telnolor.vhosts;

/**
 * Stand-in for the host server's repository of virtual hosts; here it only validates an item.
 */
public class VHostRepository {

	/**
	 * Returns null for a valid item, or the error: the domain must be a DNS name.
	 */
	public String validateItem(VHostItem item) {
		return item.getDomain().matches("[A-Za-z0-9.-]+") ? null : "Not a DNS name: " + item.getDomain();
	}
}
