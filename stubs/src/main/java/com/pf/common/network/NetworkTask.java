// Replaces the maker's common library (com.pf.common.network.NetworkTask): a running download and its result.
package com.pf.common.network;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.network.report.NetworkProgress;
import com.pf.common.network.result.NetworkResult;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;

public interface NetworkTask {

    boolean isDone();

    double getProgress();

    Single<NetworkResult> toSingle();

    /** The result; progress goes to the listener until it comes. */
    Single<NetworkResult> toSingle(Consumer<NetworkProgress> progressListener);

    /** Like {@link #toSingle(Consumer)}, progress delivered on the scheduler (null: as it comes). */
    Single<NetworkResult> toSingle(Consumer<NetworkProgress> progressListener, Scheduler scheduler);

    /** The result as a future, completed on the executor (null: as it comes). */
    ListenableFuture<NetworkResult> toFuture(NetworkExecutor executor);

    /** Stops the download; false when it could not be stopped. */
    default boolean cancel() {
        return false;
    }
}
