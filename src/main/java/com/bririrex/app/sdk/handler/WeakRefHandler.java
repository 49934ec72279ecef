/*
 * Handler base that holds its target only through a weak reference, so queued messages don't keep
 * the target reachable, and records the what code of each message it sends or dispatches so
 * cancelAll can remove them later.
 */
package com.bririrex.app.sdk.handler;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handler中弱引用包装类型
 */
public abstract class WeakRefHandler<T> extends Handler {
    private WeakReference<T> contentRef;
    /**
     * Concurrent set because messages can be sent from any thread; codes are added here but never
     * removed.
     */
    Set<Integer> pendingWhats = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
    
    public WeakRefHandler(T t){
        contentRef = new WeakReference<>(t);
    }
    public T getContentRef(){
        // Returns null once the target has been garbage-collected, so callers must check before
        // use.
        return contentRef.get();
    }

    /**
     * 取消所有未完成的消息
     */
    public void cancelAll(){
      // Code 0 is cleared even if it was never recorded.
      removeMessages(0);
      for (Iterator<Integer> iterator = this.pendingWhats.iterator(); iterator.hasNext();){
        int what = iterator.next().intValue();
        removeMessages(what);
      }
    }

    
    @Override
    public void dispatchMessage(Message msg) {
        pendingWhats.add(Integer.valueOf(msg.what));
        super.dispatchMessage(msg);
    }
    
    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        pendingWhats.add(Integer.valueOf(msg.what));
        return super.sendMessageAtTime(msg, uptimeMillis);
    }
}
