/*
 * Runs doInBackground through a VTask and passes the result to onResult only while the weakly held
 * target exists. Serial calls made while one run is active are collapsed into a single rerun.
 */
package com.bririrex.app.ui.util.weak;

import com.bririrex.app.sdk.utils.bean.VTask;

import java.lang.ref.WeakReference;

/**
 * 弱引用异步任务-加载器
 * 
 */
public abstract class WeakTaskLoader<T, Params, Result>{
    
    protected WeakReference<T> ref;
    private int pendingCount = 0;
    
    public WeakTaskLoader(T target) {
        this.ref = new WeakReference<T>(target);
    }
    
    protected abstract Result doInBackground(Params params);
    
    protected abstract void onResult(Result result);
    
    public final void execute() {
       execute(false);
    }
    
    public final void execute(final boolean needParallel) {
        //串行执行，需判断当前任务执行状态
        if(!needParallel) {
            // Example: a run is active (count 1) and two more serial calls arrive, raising the
            // count to 3. When that run posts, the count drops to 2, so it is reset to 0 and one
            // rerun starts with needParallel true. That rerun does not add to the count.
            if(pendingCount != 0) {
                pendingCount +=1;
                return;
            }
            pendingCount +=1;
        }
        new VTask<Params, Result>() {
            @Override
            protected Result doBackground(Params obj) {
                return WeakTaskLoader.this.doInBackground(obj);
            }
            
            @Override
            protected void doPost(Result result) {
                T target = ref.get();
                if (target != null) {
                    WeakTaskLoader.this.onResult(result);
                }
                if(!needParallel) {
                    pendingCount -=1;
                    if(pendingCount > 0) {
                        pendingCount = 0;
                        WeakTaskLoader.this.execute(true);
                    }
                }
            }
        };
    }
}
