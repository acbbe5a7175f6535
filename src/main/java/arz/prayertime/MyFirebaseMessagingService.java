/*
 * Receives Firebase Cloud Messaging data messages and either writes a value into the "iHealth"
 * shared preferences or posts a notification. onMessageReceived dispatches on the "title" data
 * field: five command titles change preferences, and any other title is passed with the "text"
 * field to sendNotification. sendNotification reads the stored "language" number to pick the
 * layout and localized strings, chooses a tap action by title, and posts on channel
 * "arz.prayertime.2" under the fixed ID 99, so a new notification replaces the one shown before.
 */
package arz.prayertime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {               Log.d(TAG, "From: " + remoteMessage.getFrom());
        if (remoteMessage.getData().size() > 0)
        {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null)
        {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

        }

        // A message lacking "title" or "text" makes get return null, so equals or substring
        // throws; that and any parse error is caught below, printed, and the message is dropped
        // with nothing written or shown.
        try
        {                        SharedPreferences shp = getApplicationContext().getSharedPreferences("iHealth", Context.MODE_PRIVATE);                        SharedPreferences.Editor ed = shp.edit();
            if (remoteMessage.getData().get("title").equals("AdID_Adv"))
            {
                ed.putString("AdID_Adv",remoteMessage.getData().get("text"));
                ed.commit();
            }

            else if (remoteMessage.getData().get("title").equals("SetFlag"))
            {
                // For "popvm", a flag already stored as false is left false by returning before
                // the write; an unset key defaults to true, so it gets set.
                if (remoteMessage.getData().get("text").equals("popvm"))
                    if (!shp.getBoolean("popvm",true))
                        return;
                ed.putBoolean(remoteMessage.getData().get("text"),true);
                ed.commit();
            }

            else if (remoteMessage.getData().get("title").equals("ClearFlag"))
            {
                ed.putBoolean(remoteMessage.getData().get("text"),false);
                ed.commit();
            }

            else if (remoteMessage.getData().get("title").equals("SetInt"))
            {
                // Text format is a two-character number, one separator character, then the key.
                // For example "15:alarm" stores 15 under "alarm"; a non-numeric prefix throws
                // NumberFormatException.
                ed.putInt(remoteMessage.getData().get("text").substring(3),  Integer.valueOf(remoteMessage.getData().get("text").substring(0,2)));
                ed.commit();
            }

            else if (remoteMessage.getData().get("title").equals("SetLong"))
            {
                // Same format as SetInt. The value is parsed as an int and widened to long, so it
                // is still limited to two characters.
                ed.putLong(remoteMessage.getData().get("text").substring(3),  Integer.valueOf(remoteMessage.getData().get("text").substring(0,2)));
                ed.commit();
            }
            else

                sendNotification(remoteMessage.getData().get("title"),remoteMessage.getData().get("text"));
        } catch (Exception e) {e.printStackTrace();
       }

    }



    private void sendNotification(String title, String mes)
    {        SharedPreferences shp = getApplicationContext().getSharedPreferences("iHealth", Context.MODE_PRIVATE);

        // An empty title posts nothing.
        if (title.equals(""))
            return;
        Context context=getApplicationContext();
        Intent intent = new Intent(context, PrayerTimeSetting.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Default tap action opens PrayerTimeSetting; it is used only by the final else branch,
        // the others replace it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent,                PendingIntent.FLAG_UPDATE_CURRENT);
        // Language 0 is the default and also the row index into the Texts arrays used below.
        int lang=shp.getInt("language",0);
        // script == 1 (languages 1 and 10) selects the alternate layout here and the Arabic chooser
        // title below.
        String plink="";        int script=lang%9;
        RemoteViews remoteViews =
                new RemoteViews(context.getPackageName(),(script==1)? R.layout.notifya:R.layout.notify);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

       // Channels exist only from Android O. The channel is created on every call; the builder
       // names the same ID on older versions too, where it is ignored.
       if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("arz.prayertime.2", "Channel two",
                    NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "arz.prayertime.2")
                        .setSmallIcon(R.drawable.ic_stm)                        .setColor(0xFF222222)                        .setSound(soundUri)
                        .setAutoCancel(true);

        if (title.equals("ServerPTApp"))
        {
            // Characters 3 to 5 of the text are read as a version, so "ver3.1" gives 3.1. Only
            // versions above 2.8 are notified; the value is saved as "update-v" and tapping opens
            // the store page.
            String v=mes.substring(3,6);
            if (!(Float.parseFloat(v)>2.8f))
                return;
            shp.edit().putFloat("update-v",Float.parseFloat(v)).commit();
            title=Texts.tupdate[lang];
            Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=arz.prayertime");
            intent =
            new Intent(Intent.ACTION_VIEW, uri);
            pendingIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, 4 /* Request code */, intent,                    PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);

        }

        else if (title.equals("ServerPTShare"))
        {

                        intent = new Intent(Intent.ACTION_SEND);
                            // The body comes from Texts.admsg at lang*6+3, so language 1 reads
                            // entry 9.
                            mes= Texts.admsg[lang*6+3];
            intent.setType("text/*");
            intent.putExtra(Intent.EXTRA_TEXT, "Hi, Try this App:\nhttp://play.google.com/store/apps/details?id=arz.prayertime");
            pendingIntent = PendingIntent.getActivity
                    (MyFirebaseMessagingService.this,
                            4 , Intent.createChooser(intent,
                                    (script == 1) ? "باستخدام"
                                            : (lang == 0) ? "Share Using" : "Menggunakan"),
                            PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
            // The title is replaced with a fixed Arabic phrase for every language.
            title="جزاك الله خير";

        }
        else if (title.contains("ServerPTLink"))
        {
            // Text format is title, "Msg@", body, "Link@", link. For "NewsMsg@Read moreLink@"
            // followed by a link, title is "News", body "Read more", and plink the link; a missing
            // marker makes indexOf return -1 and substring throw.
            title=mes.substring(0,mes.indexOf("Msg@"));
            plink=mes.substring(mes.indexOf("Link@")+5);
            mes=mes.substring(mes.indexOf("Msg@")+4,mes.indexOf("Link@"));
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(plink));
            if (plink.contains("fb://"))
            {                try
                {
                    // If the Facebook app is not installed this throws, and the intent is swapped
                    // for a web address built from the link minus its first ten characters.
                    getPackageManager().getPackageInfo("com.facebook.katana", 0);
                }
                catch (Exception e)
                {
                    browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/"+plink.substring(10))); //catches and opens a url to the desired page

                }
            }
            pendingIntent =
                    PendingIntent.getActivity(MyFirebaseMessagingService.this, 5 /* Request code */, browserIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
        }
        else
            notificationBuilder.setContentIntent(pendingIntent);
        // Reached with the unchanged title because the branches above did not match it; its tap
        // action is the default settings screen.
        if (title.equals("ServerPTMsg"))
        {
            title="بِسْمِ اللهِ الرَّحْمٰنِ الرَّحِيْمِ";
            // With lang 0 and text "@#0Hello@#1Ahlan", the text becomes "Hello@#1Ahlan" and then
            // "Hello". For lang 0 or 1 with no later "@#", indexOf returns -1 and substring
            // throws.
            if (mes.contains("@#"+lang))
            {
                // Keeps the text after the "@#" marker and the language number; for languages
                // 0 and 1 it is cut at the next "@#", others run to the end. Without that
                // marker the text is shown whole.
                mes=mes.substring(mes.indexOf("@#"+lang)+("@#"+lang).length());
                if (lang<2)
                    mes=mes.substring(0,mes.indexOf("@#"));
            }
        }
        remoteViews.setTextViewText(R.id.nottitle, title);
        remoteViews.setTextViewText(R.id.nottext, mes);

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(mes);
        // The stop control in the custom layout is always hidden here. The expanded view is only
        // set for multi-line text or a Facebook link.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {            remoteViews.setViewVisibility(R.id.stop, View.GONE);
            if (mes.contains("\n"))
                notificationBuilder.setCustomBigContentView(remoteViews);

            if (plink.contains("fb://"))
            {                notificationBuilder.setCustomBigContentView(remoteViews);
                // Facebook-link notifications swap in their own images and a translucent white
                // background on the same RemoteViews that serves as the expanded view.
                remoteViews.setInt(R.id.enla,"setImageResource",R.drawable.makkahls);
                remoteViews.setInt(R.id.noticon,"setImageResource",R.drawable.fb);
                remoteViews.setInt(R.id.cnt,"setBackgroundColor",0x77FFFFFF);
            }
            notificationBuilder.setContent(remoteViews);
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing ID 99 means only the latest server notification stays visible.
        notificationManager.notify(99 /* ID of notification */, notificationBuilder.build());

    }
}
