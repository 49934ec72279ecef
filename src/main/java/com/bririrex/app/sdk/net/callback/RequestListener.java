/*
 * Base class for observers of CloudRequest.send, holding the request kinds given at construction.
 */
package com.bririrex.app.sdk.net.callback;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Hears every cloud request CloudRequest sends (CloudRequest.register): its reply, then its end, or
 * its failure. actions are the kinds of request it is meant for.
 */
public abstract class RequestListener {
    public final List<Integer> actions;

    public RequestListener(List<Integer> actions) {
        this.actions = actions;
    }

    public abstract void onResponse(int action, String url, String result, int code, HttpURLConnection conn);

    /**
     * CloudRequest always passes action 0 and a null extra.
     */
    public abstract void onComplete(int action, String url, String result, String extra);

    /**
     * Called when send throws, with the exception text, and also after a reply with code 400 or
     * above, with its body.
     */
    public abstract void onFailure(int action, String url, String result);
}
