// Replaces the maker's common library (com.pf.common.utility.PromisedTask): a chainable background task over Guava futures.
package com.pf.common.utility;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.CallingThread;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

public abstract class PromisedTask<In, Progress, Out> {

    public static final Executor BACKGROUND_EXECUTOR = Executors.newCachedThreadPool();

    private final SettableFuture<Out> future = SettableFuture.create();

    protected abstract Out run(In in) throws TaskError;

    /** Called on the main thread with the result when the task succeeds. */
    protected void onDone(Out result) {
    }

    /** Called on the main thread when the task fails. */
    protected void onError(TaskError error) {
        Log.error("PromisedTask", "onError", error);
        onError(error.errorCode);
    }

    /** The error code of the failure; tasks that only read the code override this one. */
    protected void onError(int errorCode) {
    }

    public final PromisedTask<In, Progress, Out> execute(In in) {
        return executeOnExecutor(BACKGROUND_EXECUTOR, in);
    }

    @SafeVarargs
    public final PromisedTask<In, Progress, Out> executeOnExecutor(Executor executor, final In... in) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runNow(in != null && in.length > 0 ? in[0] : null);
            }
        });
        return this;
    }

    private void runNow(In in) {
        if (future.isDone()) {
            return;
        }
        try {
            final Out result = PromisedTask.this.run(in);
            if (future.set(result)) {
                CallingThread.MAIN.execute(new Runnable() {
                    @Override
                    public void run() {
                        onDone(result);
                    }
                });
            }
        } catch (TaskError e) {
            fail(e);
        } catch (RuntimeException e) {
            fail(new TaskError(e));
        }
    }

    /** Ends the task with the error; a result the task returns afterwards is dropped. */
    protected final void fail(final TaskError error) {
        if (future.setException(error)) {
            CallingThread.MAIN.execute(new Runnable() {
                @Override
                public void run() {
                    onError(error);
                }
            });
        }
    }

    public final boolean cancel(boolean mayInterrupt) {
        return future.cancel(mayInterrupt);
    }

    public final boolean isCancelled() {
        return future.isCancelled();
    }

    public final ListenableFuture<Out> toFuture() {
        return future;
    }

    /** Waits for the result; a failure comes as an ExecutionException holding its TaskError. */
    public final Out get() throws InterruptedException, java.util.concurrent.ExecutionException {
        return future.get();
    }

    /** The result as a Single; nothing more is run by subscribing. */
    public final Single<Out> toSingle() {
        return Single.create(new SingleOnSubscribe<Out>() {
            @Override
            public void subscribe(final SingleEmitter<Out> emitter) {
                Futures.addCallback(future, new FutureCallback<Out>() {
                    @Override
                    public void onSuccess(Out result) {
                        if (result == null) {
                            emitter.tryOnError(new NullPointerException("null result"));
                        } else {
                            emitter.onSuccess(result);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        emitter.tryOnError(TaskError.of(t));
                    }
                }, MoreExecutors.directExecutor());
            }
        });
    }

    /** Delivers the result (or error) to the callback on the main thread. */
    @SuppressWarnings("unchecked")
    public final PromisedTask<In, Progress, Out> done(Callback<?> anyCallback) {
        final Callback<Object> callback = (Callback<Object>) anyCallback;
        Futures.addCallback(future, new FutureCallback<Out>() {
            @Override
            public void onSuccess(Out result) {
                callback.onDone(result);
            }

            @Override
            public void onFailure(Throwable t) {
                if (t instanceof CancellationException) {
                    callback.onCancel();
                } else {
                    callback.onError(TaskError.of(t));
                }
            }
        }, CallingThread.MAIN);
        return this;
    }

    /** Runs the next task with this task's result; a failure is passed on to it. */
    public final <R> PromisedTask<Out, ?, R> then(final PromisedTask<Out, ?, R> next) {
        Futures.addCallback(future, new FutureCallback<Out>() {
            @Override
            public void onSuccess(Out result) {
                next.execute(result);
            }

            @Override
            public void onFailure(Throwable t) {
                if (t instanceof CancellationException) {
                    next.cancel(false);
                } else {
                    next.fail(TaskError.of(t));
                }
            }
        }, MoreExecutors.directExecutor());
        return next;
    }

    public abstract static class Callback<T> {
        protected abstract void onDone(T result);

        protected void onError(TaskError error) {
            Log.error("PromisedTask.Callback", "onError", error);
            onError(error.errorCode);
        }

        /** The failed task's error code; callers that only read the code override this one. */
        protected void onError(int errorCode) {
        }

        protected void onCancel() {
        }

        /** Ends the callback as failed with the code, as if its task had failed. */
        protected void fail(int errorCode) {
            TaskError error = new TaskError();
            error.errorCode = errorCode;
            onError(error);
        }
    }

    public static class TaskError extends Exception {
        public int errorCode;

        public TaskError() {
        }

        public TaskError(String message) {
            super(message);
        }

        public TaskError(Throwable cause) {
            super(cause);
        }

        public TaskError setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        private String detail;

        public TaskError withMessage(String message) {
            detail = message;
            return this;
        }

        @Override
        public String getMessage() {
            return detail != null ? detail : super.getMessage();
        }

        static TaskError of(Throwable t) {
            return t instanceof TaskError ? (TaskError) t : new TaskError(t);
        }
    }
}
