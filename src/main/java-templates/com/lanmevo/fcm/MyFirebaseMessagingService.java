/*
 * Turns incoming Firebase data messages into local system notifications and forwards refreshed
 * registration tokens to the Firebase C++ RegistrationIntentService. onMessageReceived checks that
 * the data map carries both "body" and "title", then handleNow resolves each one through
 * GetStringValue as a string-resource key with optional format arguments. handleNow picks a
 * builder path by SDK level, creating the notification channel when needed, and posts one
 * notification that reopens UnityPlayer when tapped. Before each post it cancels every
 * notification this app is showing.
 */
package com.lanmevo.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.RegistrationIntentService;
import com.unity3d.player.UnityPlayer;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Used as both the channel ID and the channel's user-visible name when the channel is created.
     */
    private static final String CHANNEL_ID = "fcm[PRODUCT_NAME]";

    /**
     * Looks up a string resource by its entry name in the given package; returns "" when the name
     * resolves to no resource (identifier 0) or when the lookup throws.
     */
    private String GetStringValue(String ID)
    {
        String content = "";
        try
        {
            int id = getResources().getIdentifier(ID, "string", "[PACKAGE_NAME]");

            return id > 0 ? getResources().getString(id) : content;
        }
        catch (Exception ex)
        {
        }
        return content;
    }


    /**
     * Expects non-null "body" and "title" data entries, which onMessageReceived checks before
     * calling; any failure in here is caught and logged, so no notification is posted.
     */
    private void handleNow(RemoteMessage remoteMessage) {

        Log.d(TAG, "Short lived task is done.");

        try {
            Intent intent = new Intent(this, UnityPlayer.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing UnityPlayer instance instead of
            // stacking a new one; NEW_TASK is added below.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            String Body = remoteMessage.getData().get("body");
            int pos = 0;
            // The payload format is "key|args"; split always yields at least one element, so index
            // 0 is safe even with no "|".
            String[] strArrayParamas = Body.split("\\|");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Body = GetStringValue(strArrayParamas[pos]);
            if (Body != "" && strArrayParamas.length > 1) {
                // Arguments are ';'-separated, and one to three are passed to String.format
                // individually. For example, "greet|Ann;3" formats the "greet" resource with "Ann"
                // and "3". Four or more pass the whole "Ann;3;x;y" text as a single argument.
                String[] param = strArrayParamas[1].split("\\;");
                if (param.length == 1)
                    Body = String.format(Body, param[0]);
                else if (param.length == 2)
                    Body = String.format(Body, param[0], param[1]);
                else if (param.length == 3)
                    Body = String.format(Body, param[0], param[1], param[2]);
                else
                    Body = String.format(Body, strArrayParamas[1]);
            }

            if (Body == "") Body = remoteMessage.getData().get("body");

            // Title goes through the same key-and-arguments resolution as the body.
            String Title = remoteMessage.getData().get("title");
            String[] strTitleParamas = Title.split("\\|");
            Title = GetStringValue(strTitleParamas[pos]);
            if (Title.equals("") == false && strTitleParamas.length > 1) {
                String[] param1 = strTitleParamas[1].split("\\;");
                if (param1.length == 1)
                    Title = String.format(Title, param1[0]);
                else if (param1.length == 2)
                    Title = String.format(Title, param1[0], param1[1]);
                else if (param1.length == 3)
                    Title = String.format(Title, param1[0], param1[1], param1[2]);
                else
                    Title = String.format(Title, strTitleParamas[1]);
            }

            if (Title == "") Title = remoteMessage.getData().get("title");

            // A literal "0" as the resolved title or body suppresses the content title or content
            // text. The ticker and big-text style still receive the value.
            boolean bTitle = !Title.equals("0");
            boolean bBody = !Body.equals("0");
            // The small-icon resource ID also serves as the PendingIntent request code and as the
            // notification ID. Together with cancelAll, each new message therefore replaces the
            // previous one.
            int smalliconid = getResources().getIdentifier("[PACKAGE_NAME]:drawable/noti_icon", null, null);

            // Below Jelly Bean, nothing is posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent.
                // FLAG_IMMUTABLE stops other apps from altering the intent.
                PendingIntent contentIntent = PendingIntent.getActivity(this, smalliconid, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                Notification.Builder  builder = null;
                Notification notification = null;

                // From Oreo on, a builder must be tied to a channel. Sound and vibration come from
                // the channel's settings, so setDefaults is not used on this path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new Notification.Builder(this, CHANNEL_ID);

                    NotificationChannel nc = notificationManager.getNotificationChannel(CHANNEL_ID);
                    // The channel is created only the first time. Afterwards the existing channel
                    // is reused, along with any settings the user changed.
                    if (nc == null) {
                        nc = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
                        nc.enableVibration(true);
                        notificationManager.createNotificationChannel(nc);
                    }

                    // The large icon is optional; when the drawable is missing, the notification
                    // is built with only the small icon.
                    int largeiconid = getResources().getIdentifier("[PACKAGE_NAME]:drawable/icon_0", null, null);
                    Icon icon = null;

                    if (largeiconid != 0)
                    {
                        icon = Icon.createWithResource(this, largeiconid );
                    }
                    if (icon == null)
                    {
                        builder.setSmallIcon(smalliconid)
                                .setTicker(Title)
                                .setWhen(System.currentTimeMillis())
                                .setContentIntent(contentIntent)
                                .setChannelId(CHANNEL_ID)
                                .setStyle(new Notification.BigTextStyle().bigText(Body))
                                .setAutoCancel(true);

                        if(bTitle )
                            builder.setContentTitle(Title);
                        if(bBody )
                            builder.setContentText(Body);
                    }
                    else
                    {
                        builder.setSmallIcon(smalliconid)
                                .setLargeIcon(icon)
                                .setTicker(Title)
                                .setWhen(System.currentTimeMillis())
                                .setContentIntent(contentIntent)
                                .setChannelId(CHANNEL_ID)
                                .setStyle(new Notification.BigTextStyle().bigText(Body))
                                .setAutoCancel(true);

                        if(bTitle )
                            builder.setContentTitle(Title);
                        if(bBody )
                            builder.setContentText(Body);
                    }


                    // Clears every notification currently shown by this app, so only the newest
                    // message stays visible.
                    notificationManager.cancelAll();
                    notification = builder.build();
                } else {
                    builder = new Notification.Builder(this);

                    // The Icon class exists only from API 23, so the large-icon branch is limited
                    // to Marshmallow and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int largeiconid = getResources().getIdentifier("[PACKAGE_NAME]:drawable/icon_0", null, null);
                        Icon icon = null;
                        if (largeiconid != 0)
                        {
                            icon = Icon.createWithResource(this, largeiconid );
                        }

                        if(icon == null)
                        {
                            builder.setSmallIcon(smalliconid)
                                    .setTicker(Title)
                                    .setWhen(System.currentTimeMillis())
                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                    .setContentIntent(contentIntent)
                                    .setStyle(new Notification.BigTextStyle().bigText(Body))
                                    .setAutoCancel(true);

                            if(bTitle )
                                builder.setContentTitle(Title);
                            if(bBody )
                                builder.setContentText(Body);


                        }
                        else
                        {
                            builder.setSmallIcon(smalliconid)
                                    .setLargeIcon(icon)
                                    .setTicker(Title)
                                    .setWhen(System.currentTimeMillis())
                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                    .setContentIntent(contentIntent)
                                    .setStyle(new Notification.BigTextStyle().bigText(Body))
                                    .setAutoCancel(true);

                            if(bTitle )
                                builder.setContentTitle(Title);
                            if(bBody )
                                builder.setContentText(Body);
                        }
                    } else {
                        // Pre-Marshmallow devices get no large icon, because this path uses no
                        // Icon object.
                        builder.setSmallIcon(smalliconid)
                                .setTicker(Title)
                                .setWhen(System.currentTimeMillis())
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                .setContentIntent(contentIntent)
                                .setStyle(new Notification.BigTextStyle().bigText(Body))
                                .setAutoCancel(true);

                        if(bTitle )
                            builder.setContentTitle(Title);
                        if(bBody )
                            builder.setContentText(Body);
                    }
                    // The same clear-then-post order as on the Oreo path.
                    notificationManager.cancelAll();
                    notification  = builder.build();
                }
                // Reuses the fixed ID, so posting replaces any notification that survived
                // cancelAll.
                notificationManager.notify(smalliconid, notification);
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Notification failed", ex);
        }
    }

    /**
     * Only data messages carrying both "body" and "title" produce a notification. A notification
     * payload is only logged, and exceptions are swallowed after a debug log.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        try {
            Log.d(TAG, "From: " + remoteMessage.getFrom());

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                Log.d(TAG, "Message data payload: " + remoteMessage.getData());
                Log.d(TAG, "GetBody: " + remoteMessage.getData().get("body"));
                Log.d(TAG, "GetTitle: " + remoteMessage.getData().get("title"));

                // Both keys are required because handleNow splits both values without null checks.
                if (remoteMessage.getData().get("body") == null) return;
                if (remoteMessage.getData().get("title") == null) return;

                handleNow(remoteMessage);
            }

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            }
        }
        catch (Exception ex)
        {
            Log.d(TAG, "Message Notification Catch" );
        }
    }

    /**
     * On Oreo and later, the token is handed straight to RegistrationIntentService's storage
     * method. Earlier versions start that service instead, and the new token is not passed in the
     * intent. Failures are ignored.
     */
    @Override
    public void onNewToken(String token) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                RegistrationIntentService.writeTokenToInternalStorage(this, token);
            } else {
                Intent regIntent = new Intent(this, RegistrationIntentService.class);
                startService(regIntent);
            }
        } catch (Exception e) {
        }
    }
}
