package telnolor.server.cluster.strategy;

import telnolor.cluster.strategy.ClusteringStrategyIfc;

/**
 * The plug-in's clustering strategy. Activator registers it with the host's ModulesManager, and
 * the licence callback is given it.
 */
public class OnlineUsersCachingStrategy
		implements ClusteringStrategyIfc<ConnectionRecordExt> {

}
