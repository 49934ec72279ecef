// Stand-in for org.videolan.libvlc.EventHandler, the event bus of the old LibVLC Android API
// (gone from libvlc 3.x, served by no registry). The camera SDK's players post their events
// through it and the player screens listen with a Handler: each event reaches every added
// Handler as a Message whose what is the event id and whose data is the event's Bundle.
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.CopyOnWriteArrayList;

public class EventHandler {
    private static final EventHandler INSTANCE = new EventHandler();
    private final CopyOnWriteArrayList<Handler> handlers = new CopyOnWriteArrayList<>();

    public static EventHandler getInstance() {
        return INSTANCE;
    }

    public void addHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    /** Sends the event to every Handler; data may be null. */
    public void callback(int event, Bundle data) {
        for (Handler handler : handlers) {
            Message msg = handler.obtainMessage(event);
            if (data != null) {
                msg.setData(data);
            }
            handler.sendMessage(msg);
        }
    }
}
