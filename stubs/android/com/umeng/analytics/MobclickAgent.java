/*
 * Stand-in for Umeng's analytics SDK (com.umeng.analytics.MobclickAgent): the served versions lack
 * onEventObject. It only logs each event's name and map; nothing is sent anywhere.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {

    public static void onEventObject(Context context, String eventId, Map<String, Object> map) {
        Log.i("MobclickAgent", eventId + " " + map);
    }
}
