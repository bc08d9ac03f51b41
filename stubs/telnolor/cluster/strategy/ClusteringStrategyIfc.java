package telnolor.cluster.strategy;

/**
 * Stand-in for the host server's interface of a clustering strategy; no file calls a member of it.
 */
public interface ClusteringStrategyIfc<E> {
}
