/*
 * Wraps a subclass's execute() in a Runnable that tells an optional listener when it starts and
 * ends. The finally block marks the task finished and calls onFinish even when execute throws.
 */
package com.valrorel.downloaderlib;

import android.util.Log;

/**
 * Extend this class to define your own unit of work
 */
public abstract class BaseTask implements Runnable {

    private boolean finished;
    /**
     * Optional: when it is null, run skips both callbacks.
     */
    private BaseTask.TaskListener listener;

    public BaseTask() {

    }

    public void setListener(BaseTask.TaskListener listener) {
        this.listener = listener;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {
        try {
            if (this.listener != null) {
                this.listener.onStart(this);
            }

            execute();
        } finally {

            Log.e("Task", "finish");
            // Set before onFinish so a listener that checks isFinished sees true; nothing resets
            // it.
            this.finished = true;
            if (this.listener != null) {
                this.listener.onFinish(this);
            }
        }
    }

    protected abstract void execute();

    public Object getResult() {
        return null;
    }

    public void cancel() {

    }

    public interface TaskListener {
        void onStart(BaseTask task);

        void onFinish(BaseTask task);
    }


}
