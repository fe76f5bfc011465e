/*
 * Stand-in for the AppsFlyer SDK (an ads / install-tracking service that can't be had here): it keeps
 * each tracked event in the order it came, with the customer user id set at that time, and prints it.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerStandIn";
    private static AppsFlyerLib instance;

    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private volatile String customerUserId;

    private AppsFlyerLib() {
    }

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
        String line = "customerUserId=" + id;
        events.add(line);
        print(line);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Map<String, Object> values = eventValues == null ? new HashMap<String, Object>()
                : new HashMap<String, Object>(eventValues);
        String line = "event " + eventName + " " + values + " customerUserId=" + customerUserId
                + " app=" + (context == null ? null : context.getPackageName());
        events.add(line);
        print(line);
    }

    private static void print(String line) {
        System.out.println("[AppsFlyer] " + line);
        Log.i(TAG, line);
    }
}
