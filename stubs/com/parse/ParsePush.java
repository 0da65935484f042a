// Stand-in for the Parse SDK class ParsePush (in-memory, for running under Robolectric).
package com.parse;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class ParsePush {

    private String channel;
    private JSONObject data;
    private long expirationTime; // UNIX time in seconds; 0 never expires

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public void setExpirationTimeInterval(long expirationTimeInterval) {
        this.expirationTime = System.currentTimeMillis() / 1000 + expirationTimeInterval;
    }

    // Delivers the push, as Parse's push receiver would broadcast it, to every app subscribed to the channel;
    // like the server, drops it when it has expired.
    public void sendInBackground() {
        if (expirationTime != 0 && expirationTime <= System.currentTimeMillis() / 1000) {
            return;
        }
        final String channel = this.channel;
        final String action = data.optString("action");
        final String text = data.toString();
        ParseObject.post(() -> {
            for (Context context : PushService.subscribers(channel)) {
                Intent intent = new Intent(action);
                intent.setPackage(context.getPackageName());
                intent.putExtra("com.parse.Channel", channel);
                intent.putExtra("com.parse.Data", text);
                context.sendBroadcast(intent);
            }
        });
    }
}
