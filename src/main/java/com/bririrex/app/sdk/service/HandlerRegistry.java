/*
 * Keeps one process-wide map from a handlerType/devModel string key to its handler. A per-type
 * fallback covers models with no handler of their own, and both calls lock the instance.
 */
package com.bririrex.app.sdk.service;

import com.bririrex.app.sdk.command.CommandHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * The handlers of the devices' commands and events, by handler type and device model.
 */
public class HandlerRegistry {
    private static final HandlerRegistry instance = new HandlerRegistry();
    private final Map<String, CommandHandler> handlers = new HashMap<>();

    public static HandlerRegistry getInstance() {
        return instance;
    }

    /** Registers the handler of a handler type for a device model; a null model stands for every model. */
    public synchronized void register(Object handlerType, String devModel, CommandHandler handler) {
        // The key is built by string concatenation, so a null model becomes "T/null" and types are
        // told apart by their toString. A second register on the same key replaces the first.
        handlers.put(handlerType + "/" + devModel, handler);
    }

    /** The handler registered for the model, else the one for every model; null when none is. */
    public synchronized CommandHandler getHandler(Object handlerType, String devModel) {
        CommandHandler handler = handlers.get(handlerType + "/" + devModel);
        // Example: with only register(T, null, h), getHandler(T, "X") misses "T/X" and returns h
        // from "T/null".
        return handler != null ? handler : handlers.get(handlerType + "/" + null);
    }
}
