// Replaces the maker's common library (com.pf.common.concurrent.TaskQueues).
package com.pf.common.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class TaskQueues {

    private TaskQueues() {
    }

    /** Runs and removes every runnable of the collection, in order. */
    public static void runAll(Collection<? extends Runnable> runnables) {
        List<Runnable> copy;
        synchronized (runnables) {
            copy = new ArrayList<Runnable>(runnables);
            runnables.clear();
        }
        for (Runnable runnable : copy) {
            runnable.run();
        }
    }
}
