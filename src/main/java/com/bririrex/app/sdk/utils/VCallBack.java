/*
 * Declares a callback that takes one result and may hand an answer back.
 */
package com.bririrex.app.sdk.utils;

/**
 * A one-argument callback whose answer the caller may use (SportHandlerMgr reads a Boolean).
 */
public interface VCallBack {
    Object callBack(Object result);
}
