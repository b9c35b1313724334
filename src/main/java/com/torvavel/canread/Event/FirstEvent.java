/*
 * EventBus message holding one string; MainFragment reloads its list on it.
 */
package com.torvavel.canread.Event;

public class FirstEvent {
    private String strMsg;

    public FirstEvent(String msg) {
        strMsg = msg;
    }

    public String getStrMsg() {
        return strMsg;
    }
}
