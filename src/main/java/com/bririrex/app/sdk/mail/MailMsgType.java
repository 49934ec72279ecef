/*
 * Maps mailbox message ids to enum constants. Every constant here uses the handler type "event".
 */
package com.bririrex.app.sdk.mail;

/**
 * The messages a device leaves in its mailbox: msgId is the id they carry, handlerType the kind
 * of handler (HandlerRegistry) that takes them.
 */
public enum MailMsgType {
    /**
     * Each id is the constant's name without its MSG_ prefix.
     */
    MSG_EventOccured("EventOccured", "event"),
    MSG_RecordStatus("RecordStatus", "event"),
    MSG_PowerOff("PowerOff", "event"),
    MSG_SdError("SdError", "event"),
    MSG_RearCamera("RearCamera", "event"),
    MSG_ButtonBattery("ButtonBattery", "event");

    public final String msgId;
    public final String handlerType;

    MailMsgType(String msgId, String handlerType) {
        this.msgId = msgId;
        this.handlerType = handlerType;
    }

    /** The type with this id, null for an unknown id. */
    public static MailMsgType fromMsgId(String msgId) {
        // A linear, case-sensitive search over all constants; a null id matches none and returns
        // null.
        for (MailMsgType type : values()) {
            if (type.msgId.equals(msgId)) {
                return type;
            }
        }
        return null;
    }
}
