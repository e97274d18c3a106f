// Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm), which no
// registry serves here. Only the members that the app calls; no messaging service is contacted.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * The intent's message_type extra; a message without one is a data message.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    /**
     * Makes a registration id on the device in place of the messaging service.
     */
    public String register(String... senderIds) throws IOException {
        // senderIds are ignored, so a call with none still gives an id, whereas Play services
        // rejects a call without a sender id.
        return UUID.randomUUID().toString();
    }
}
