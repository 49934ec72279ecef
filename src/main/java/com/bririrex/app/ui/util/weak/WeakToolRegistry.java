/*
 * Collects Releasable tools in a set guarded by its own lock and releases them all at most once.
 * After releaseAll, adds and removes are ignored, so a tool added later is never released by this
 * registry.
 */
package com.bririrex.app.ui.util.weak;

import java.util.HashSet;

/**
 * 弱引用工具注册表
 * 
 */
public class WeakToolRegistry implements WeakToolOwner {
    
    private HashSet<Releasable> tools = new HashSet<Releasable>();
    private boolean             released;
    
    public WeakToolRegistry() {
        
    }
    
    public void releaseAll(boolean cancelTask) {
        if (released) {
            return;
        }
        released = true;
        synchronized (tools) {
            for (Releasable weakTool : tools) {
                try {
                    // An exception from one tool is swallowed so the remaining tools are still
                    // released.
                    weakTool.release(cancelTask);
                } catch(Exception e){
                    
                }
            }
            tools.clear();
        }
    }
    
    @Override
    public void addWeakTool(Releasable weakTool) {
        if (released) {
            return;
        }
        if (weakTool == null) {
            return;
        }
        synchronized (tools) {
            // A HashSet stores a tool added twice only once.
            tools.add(weakTool);
        }
    }
    
    @Override
    public void removeWeakTool(Releasable weakTool) {
        if (released) {
            return;
        }
        synchronized (tools) {
            tools.remove(weakTool);
        }
    }
    
}
