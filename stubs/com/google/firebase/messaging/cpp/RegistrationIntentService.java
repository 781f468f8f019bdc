// Stand-in for RegistrationIntentService of Firebase's Unity/C++ messaging library, which no
// registry serves: it keeps the messaging token in the app's internal storage, where the game
// reads it.
package com.google.firebase.messaging.cpp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class RegistrationIntentService extends IntentService {
    public static final String TOKEN_FILE = "firebase_messaging_token";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    /** Gets the current token and keeps it. */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            writeTokenToInternalStorage(this, Tasks.await(FirebaseMessaging.getInstance().getToken()));
        } catch (Exception e) {
            android.util.Log.e("RegistrationIntentService", "no token: " + e);
        }
    }

    public static void writeTokenToInternalStorage(Context context, String token) {
        try (FileOutputStream out = context.openFileOutput(TOKEN_FILE, Context.MODE_PRIVATE)) {
            out.write(token.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            android.util.Log.e("RegistrationIntentService", "token not written: " + e);
        }
    }
}
