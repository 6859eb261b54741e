/*
 * Orders tasks with higher priority first, then earlier creation. compareTo casts its argument, so
 * comparing with a non-PrioritizedTask throws ClassCastException.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import com.pf.common.network.NetworkTaskManager.TaskPriority;

/**
 * 按优先级排序的任务：优先级按枚举次序较大者在前，优先级相同时先创建者在前
 *
 */
public abstract class PrioritizedTask implements Comparable {
    private final TaskPriority priority;

    private final long enqueuedAt;

    @Override
    public int compareTo(Object task) {
        return compareByPriority((PrioritizedTask) task);
    }

    PrioritizedTask(TaskPriority priority) {
        this.priority = priority;
        this.enqueuedAt = System.nanoTime();
    }

    public int compareByPriority(PrioritizedTask task) {
        TaskPriority selfpriority = this.priority;
        TaskPriority otherpriority = task.priority;
        if (selfpriority == otherpriority) {
            long selfenqueuedAt = this.enqueuedAt;
            long othereneuqedAt = task.enqueuedAt;
            // Explicit comparison avoids subtraction overflow; the task created earlier, with the
            // smaller nanoTime, sorts first.
            return (selfenqueuedAt == othereneuqedAt) ? 0 : ((selfenqueuedAt > othereneuqedAt) ? 1 : -1);
        } else {
            // The reversed arguments put the larger enum ordinal first.
            return otherpriority.compareTo(selfpriority);
        }
    }
}
