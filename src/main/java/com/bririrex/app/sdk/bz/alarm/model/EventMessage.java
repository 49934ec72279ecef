/*
 * Holds one alarm status change. The constructor stores the status as given, without checking it.
 */
package com.bririrex.app.sdk.bz.alarm.model;

/**
 * A change of one alarm: status 1 when it is raised, 2 when it is cleared.
 */
public class EventMessage {
    public int status;

    public EventMessage(int status) {
        this.status = status;
    }
}
