/*
 * EventBus message holding one string; OriginalFragment posts it with saved note text.
 */
package com.torvavel.canread.Event;

public class NoteEditEvent {
    private String strMsg;

    public NoteEditEvent(String msg) {
        strMsg = msg;
    }

    public String getStrMsg() {
        return strMsg;
    }
}
