/*
 * EventBus message type holding one string, read back through getStrMsg.
 */
package com.torvavel.canread.Event;

public class WriteNoteEvent {
    private String strMsg;

    public WriteNoteEvent(String msg) {
        strMsg = msg;
    }

    public String getStrMsg() {
        return strMsg;
    }
}
