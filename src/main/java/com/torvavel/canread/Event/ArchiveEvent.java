/*
 * EventBus message holding one string; MainFragment reloads its list on it.
 */
package com.torvavel.canread.Event;

public class ArchiveEvent {
    private String strMsg;

    public ArchiveEvent(String msg) {
        strMsg = msg;
    }

    public String getStrMsg() {
        return strMsg;
    }
}
