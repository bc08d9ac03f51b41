package telnolor.sys;

/**
 * Stand-in for the host server's interface of a component that knows the online users; no file
 * calls a member of it.
 */
public interface OnlineJidsReporter {
}
