/*
 * An AsyncTask that holds its target weakly and registers with the target when the target is a
 * WeakToolOwner. It delivers onResult only while the target is still reachable, then deregisters.
 */
package com.bririrex.app.ui.util.weak;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * 弱引用异步任务
 * 
 */
public abstract class WeakTask<T> extends AsyncTask implements Releasable<T> {

    private WeakReference<T> ref;

    public WeakTask(T target) {
        this.ref = new WeakReference<T>(target);
        if (target instanceof WeakToolOwner) {
            ((WeakToolOwner) target).addWeakTool(this);
        }
    }

    public T getTarget() {
        return ref.get();
    }

    protected abstract void onResult(Object obj);

    @Override
    public void release(boolean cancelTask) {
        // Clearing the reference makes getTarget return null from now on, so onResult is skipped
        // even if the task still completes.
        ref.clear();
        cancel(cancelTask);
    }

    @Override
    protected final void onPostExecute(Object result) {
        T target = getTarget();
        if (target != null) {
            onResult(result);
            if (target instanceof WeakToolOwner) {
                ((WeakToolOwner) target).removeWeakTool(this);
            }
        }
    }

}
