// Replaces the maker's common library (com.pf.common.network.NetworkExecutor): where results of network work are delivered.
package com.pf.common.network;

import java.util.concurrent.Executor;

public interface NetworkExecutor extends Executor {
}
