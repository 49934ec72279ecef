package com.bririrex.app.sdk.transport;

import com.bririrex.app.sdk.player.FrameDataHandler;
import com.bririrex.app.sdk.transport.exception.ConnectionException;
import com.bririrex.app.sdk.transport.model.ConnectionInfo;

/**
 * A connection that receives the camera's live stream and passes its data to a FrameDataHandler.
 * Stand-in: the stream's protocol is not known here, so a started connection opens nothing and
 * receives nothing.
 */
public abstract class StreamConnection {
    protected FrameDataHandler dataHandler;
    protected ConnectionInfo conInfo;
    protected boolean started;

    public void setDataHandler(FrameDataHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    public void init(ConnectionInfo conInfo) {
        this.conInfo = conInfo;
    }

    public ConnectionInfo getConInfo() {
        return conInfo;
    }

    public void start() throws ConnectionException {
        if (conInfo == null) {
            throw new ConnectionException("not initialised");
        }
        started = true;
    }

    /** Stops receiving; release also forgets the address. */
    public void stop(boolean release) throws ConnectionException {
        started = false;
        if (release) {
            conInfo = null;
        }
    }
}
