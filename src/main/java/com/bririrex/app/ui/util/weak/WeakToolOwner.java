/*
 * Holds Releasable tools so they can be released together later.
 */
package com.bririrex.app.ui.util.weak;

/**
 * 分弱引用工具类持有者
 * 
 */
public interface WeakToolOwner {
    
    void addWeakTool(Releasable weakTool);
    
    void removeWeakTool(Releasable weakTool);
    
}
