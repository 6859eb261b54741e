// Replaces the maker's common library (com.pf.common.network.BaseNetworkTask): a download task whose file comes from a future.
package com.pf.common.network;

import com.google.common.base.Function;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.network.report.NetworkProgress;
import com.pf.common.network.result.NetworkResult;
import com.pf.common.rx.RxSchedulers;

import java.io.File;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;

public abstract class BaseNetworkTask implements NetworkTask {

    private final DownloadKey key;
    private final File targetFile;
    private final SettableFuture<File> future = SettableFuture.create();
    private final BehaviorSubject<NetworkProgress> progress;
    private volatile double fraction;

    protected BaseNetworkTask(DownloadKey key, File targetFile) {
        this.key = key != null ? key : DownloadKey.EMPTY;
        this.targetFile = targetFile;
        progress = BehaviorSubject.createDefault(new NetworkProgress(this.key, 0));
        future.addListener(new Runnable() {
            @Override
            public void run() {
                DownloadTasks.unregister(BaseNetworkTask.this.key, BaseNetworkTask.this);
                if (!future.isCancelled() && isSuccess()) {
                    setProgress(1);
                }
                progress.onComplete();
            }
        }, MoreExecutors.directExecutor());
    }

    private boolean isSuccess() {
        try {
            future.get();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Starts the work; it must complete {@link #getFuture()}. */
    public abstract void execute(NetworkTaskManager manager);

    public DownloadKey getKey() {
        return key;
    }

    public File getTargetFile() {
        return targetFile;
    }

    protected SettableFuture<File> getFuture() {
        return future;
    }

    protected void setProgress(double value) {
        fraction = value;
        progress.onNext(new NetworkProgress(key, value));
    }

    @Override
    public double getProgress() {
        return fraction;
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public boolean cancel() {
        return future.cancel(true);
    }

    @Override
    public ListenableFuture<NetworkResult> toFuture(NetworkExecutor executor) {
        return Futures.transform(future, new Function<File, NetworkResult>() {
            @Override
            public NetworkResult apply(File file) {
                return new NetworkResult(key, file);
            }
        }, executor != null ? executor : MoreExecutors.directExecutor());
    }

    @Override
    public Single<NetworkResult> toSingle() {
        return Single.create(new SingleOnSubscribe<NetworkResult>() {
            @Override
            public void subscribe(final SingleEmitter<NetworkResult> emitter) {
                Futures.addCallback(toFuture(null), new FutureCallback<NetworkResult>() {
                    @Override
                    public void onSuccess(NetworkResult result) {
                        emitter.onSuccess(result);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        emitter.tryOnError(t);
                    }
                }, MoreExecutors.directExecutor());
            }
        });
    }

    @Override
    public Single<NetworkResult> toSingle(Consumer<NetworkProgress> progressListener) {
        return toSingle(progressListener, null);
    }

    @Override
    public Single<NetworkResult> toSingle(Consumer<NetworkProgress> progressListener, Scheduler scheduler) {
        if (progressListener == null) {
            return toSingle();
        }
        Observable<NetworkProgress> updates = scheduler != null ? progress.observeOn(scheduler) : progress;
        final Disposable subscription = updates.subscribe(progressListener, RxSchedulers.ERROR_CONSUMER);
        return toSingle().doFinally(new Action() {
            @Override
            public void run() {
                subscription.dispose();
            }
        });
    }

}
