// Stand-in for the Parse SDK class PushService (in-memory, for running under Robolectric).
package com.parse;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushService {

    // Channel -> application contexts that get pushes sent to it.
    private static final Map<String, Set<Context>> SUBSCRIBERS = new HashMap<>();

    private PushService() {
    }

    public static void subscribe(Context context, String channel, Class<? extends Activity> cls) {
        synchronized (SUBSCRIBERS) {
            Set<Context> contexts = SUBSCRIBERS.get(channel);
            if (contexts == null) {
                contexts = new LinkedHashSet<>();
                SUBSCRIBERS.put(channel, contexts);
            }
            contexts.add(context.getApplicationContext());
        }
    }

    /**
     * Empty body, unlike Parse, which records the activity to open when a push notification is
     * tapped; subscribe likewise ignores its activity class.
     */
    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
    }

    static List<Context> subscribers(String channel) {
        synchronized (SUBSCRIBERS) {
            Set<Context> contexts = SUBSCRIBERS.get(channel);
            return contexts == null ? new ArrayList<Context>() : new ArrayList<>(contexts);
        }
    }
}
