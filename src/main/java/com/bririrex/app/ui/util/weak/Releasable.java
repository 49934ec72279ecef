/*
 * Implemented by tools a WeakToolOwner releases, optionally cancelling running work.
 */
package com.bririrex.app.ui.util.weak;

/**
 * 可释放的
 * 
 */
public interface Releasable<T> {
    
    void release(boolean cancelTask);
    
}
