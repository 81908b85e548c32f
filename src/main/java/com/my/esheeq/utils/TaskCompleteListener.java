package com.my.esheeq.utils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Task completion listener. Kind 2 runs its Runnable once the task completes, whether it succeeded
 * or failed.
 */
public final class TaskCompleteListener implements OnCompleteListener {
    public final int kind;
    public final Runnable runnable;

    public TaskCompleteListener(int kind, Runnable runnable) {
        this.kind = kind;
        this.runnable = runnable;
    }

    @Override
    public final void onComplete(Task task) {
        this.runnable.run();
    }
}
