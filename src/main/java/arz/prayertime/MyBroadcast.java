/*
 * Receives the app's alarms and some system broadcasts and turns them into prayer actions. A
 * prayer alarm, whose "name" extra holds a prayer name, starts AzanSvc when that prayer is enabled
 * and otherwise posts a plain notification. It may also schedule a delayed iqamat alarm and
 * refreshes three widgets. The slot-5 alarm recomputes and reschedules all six alarms through
 * setalarms. A "stop" name or a phone-state change stops AzanSvc and cancels notification 1; boot
 * restores the schedule, and unlock may start MyService. onReceive loads preferences and lang
 * first because setalarms and notifyazan read them.
 */
package arz.prayertime;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import arz.prayertime.islamicmessages.MyService;

import com.google.firebase.crash.FirebaseCrash;

import java.util.Calendar;

public class MyBroadcast extends BroadcastReceiver {
    NotificationManager mNotificationManager = null;
    int[] prayerhr = {0, 0, 0, 0, 0, 0};
    int[] prayermn = {0, 0, 0, 0, 0, 0};
    /**
     * Set to -1 only on boot, which lets setalarms keep slot 5 on today when its time is still
     * ahead.
     */
    int azan = 0;
    int lang = 0;
    SharedPreferences preferences = null;

    /**
     * Builds the same notification as AzanSvc.notifyazan but posts it with notify(1) instead of
     * startForeground, for prayers whose sound is off. Id 1 lets the stop branch's cancel(1)
     * remove it.
     */
    public void notifyazan(Context aContext, int n) {
        Intent stopIntent = new Intent(aContext, MyBroadcast.class);
        stopIntent.putExtra("name", "stop");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(aContext, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intent = new Intent(aContext, PrayerTimeSetting.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(aContext, n + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // lang % 9 == 1 selects the notifya layout, and language 1 reverses the title order.
        RemoteViews remoteViews = new RemoteViews(aContext.getPackageName(), (lang % 9) == 1 ? R.layout.notifya : R.layout.notify);
        remoteViews.setTextViewText(R.id.nottitle, Texts.prayerNames[n] + " " + Texts.tpt[lang]);
        if (lang == 1) remoteViews.setTextViewText(R.id.nottitle, Texts.tpt[lang] + " " + Texts.prayerNames[n]);
        remoteViews.setTextViewText(R.id.nottext, Texts.tpmsg[lang]);
        remoteViews.setOnClickPendingIntent(R.id.stop, pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("arz.prayertime", "Channel One", NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder notibuilder = new NotificationCompat.Builder(aContext, "arz.prayertime");
        notibuilder.setSmallIcon(R.drawable.ic_st);
        notibuilder.setColor(Color.WHITE);
        notibuilder.setContentTitle(Texts.prayerNames[n] + " " + Texts.tpt[lang]);
        if (lang == 1) notibuilder.setContentTitle(Texts.tpt[lang] + " " + Texts.prayerNames[n]);
        notibuilder.setContentText(Texts.tpmsg[lang]);
        notibuilder.setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            notibuilder.setContent(remoteViews);
            notibuilder.setContentIntent(pIntent);
        }

        mNotificationManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(1, notibuilder.build());
    }

    /**
     * Performs the same computation as AzanSvc.setalarms using the given context; preferences must
     * already be loaded by onReceive.
     */
    public void setalarms(Context aContext) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 1);
        String answer = PrayTime.main(aContext, cal, Double.valueOf(preferences.getString("Latitude", "" + 24.4683)), Double.valueOf(preferences.getString("Longitude", "" + 39.6108)));
        // A malformed PrayTime result falls back to the cached string, which is stored again
        // either way.
        if (answer.equals("") || answer.indexOf(":") < 1 || answer.indexOf(",") < 1) {
            answer = preferences.getString("prayer_time", "");
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("prayer_time", answer);
        editor.commit();

        String todaypt = answer;

        if (!todaypt.equals("") && (todaypt.indexOf(":") >= 1) && (todaypt.indexOf(",") >= 1)) {
            // Parse the five daily prayer times; the sixth (Tahajud) is derived from Fajr below
            for (int i = 0; i < 5; i++) {
                // Parses h:mm am/pm into 24-hour form; 12 am becomes 0 and 12 pm stays 12.
                prayerhr[i] = Integer.valueOf(todaypt.substring(0, todaypt.indexOf(":")));
                todaypt = todaypt.substring(todaypt.indexOf(":") + 1);
                prayermn[i] = Integer.valueOf(todaypt.substring(0, todaypt.indexOf(" ")));
                todaypt = todaypt.substring(todaypt.indexOf(" ") + 1);
                String tpampm = (i == 4) ? todaypt : todaypt.substring(0, todaypt.indexOf(","));
                if (tpampm.equals("pm")) prayerhr[i] = prayerhr[i] + 12;
                prayerhr[i] = (prayerhr[i] % 12 == 0) ? (prayerhr[i] + 12) % 24 : prayerhr[i];
                if (i < 4) todaypt = todaypt.substring(todaypt.indexOf(",") + 1);
                // Skips the extra field after the first and fourth times, leaving five of seven
                // fields.
                if (i == 0 || i == 3) todaypt = todaypt.substring(todaypt.indexOf(",") + 1);
            }

            prayermn[5] = preferences.getInt("Tahajud+", -30);
            // Borrows an hour when the offset pushes minutes below zero: Fajr 5:10 with -30 gives
            // 4:40.
            prayerhr[5] = ((prayerhr[0] != 0) ? prayerhr[0] : 24) - ((prayermn[0] + prayermn[5] >= 0) ? 0 : 1);
            prayermn[5] = (prayermn[0] + prayermn[5] >= 0) ? (prayermn[0] + prayermn[5]) : (60 + prayermn[0] + prayermn[5]);

            AlarmManager alarmManager = (AlarmManager) aContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(aContext, MyBroadcast.class);
            for (int i = 0; i < 6; i++) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                intent.putExtra("name", Texts.prayerNames[i]);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(aContext, i + 1, intent, 0);
                // After a slot-5 alarm, azan is still 0, so slot 5 moves to tomorrow because it is
                // firing now. After boot (azan -1) it stays on today while still ahead, and every
                // other slot moves only once its time has passed.
                if (((azan != -1 && i == 5) || (calendar.get(Calendar.HOUR_OF_DAY) > prayerhr[i]) || ((calendar.get(Calendar.HOUR_OF_DAY) == prayerhr[i]) && (calendar.get(Calendar.MINUTE) >= prayermn[i]))))
                    calendar.add(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR_OF_DAY, prayerhr[i]);
                calendar.set(Calendar.MINUTE, prayermn[i]);
                calendar.set(Calendar.SECOND, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    else
                        alarmManager.setWindow(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 10000, pendingIntent);
                } else
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        } else FirebaseCrash.report(new Exception(todaypt));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        preferences = context.getSharedPreferences("iHealth", Context.MODE_PRIVATE);
        lang = preferences.getInt("language", 0);

        // The else-if chain runs only when an action is present; app alarms carry no action and go
        // straight to the name checks.
        if (intent.getAction() != null)
            if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
                // AzanSvc is started with "bootcomp" so it can meet the foreground-start rule and
                // exit; setalarms then runs with azan -1.
                Intent boot = new Intent(context, AzanSvc.class).setAction("bootcomp");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(boot);
                else context.startService(boot);
                azan = -1;
                setalarms(context);
                return;
            } else if ("android.intent.action.PHONE_STATE".equals(intent.getAction())) {
                // A phone-state change becomes a stop request and falls through to the stop
                // branch, silencing any playing azan.
                intent.putExtra("name", "stop");
            } else if ("android.intent.action.USER_PRESENT".equals(intent.getAction())) {
                // popv or popvm starts MyService on unlock; on API 23 and later this also needs
                // the draw-over-apps permission.
                boolean popv = preferences.getBoolean("popv", false);
                boolean popvm = preferences.getBoolean("popvm", false);
                if (popv || popvm) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) context.startService(new Intent(context, MyService.class));
                    else
                        if (Settings.canDrawOverlays(context))
                            context.startService(new Intent(context, MyService.class));
                }
                return;
            }

        // Broadcasts without a name extra end here.
        if (intent.getStringExtra("name") == null) return;

        // stopService triggers AzanSvc.onDestroy. cancel(1) also removes a notification posted by
        // notifyazan when no service ran.
        if (intent.getStringExtra("name").equals("stop")) {
            Intent i = new Intent(context, AzanSvc.class);
            i.setAction(intent.getStringExtra("name"));
            context.stopService(i);
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) mNotificationManager.cancel(1);
            return;
        }

        // Matching uses contains, so an iqamat name (prayer name plus "p") selects the same slot
        // n. The full name is passed on as the service action so AzanSvc can tell the two apart.
        for (int n = 0; n < 6; n++) {
            if (intent.getStringExtra("name").contains(Texts.prayerNames[n])) {
                // The per-prayer flag (default off) chooses between the sound service and the
                // plain notification; "prnot" defaults to on.
                if (preferences.getBoolean(Texts.prayerNames[n], false)) {
                    Intent i = new Intent(context, AzanSvc.class);
                    i.setAction(intent.getStringExtra("name"));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        context.startForegroundService(i);
                    else
                        context.startService(i);
                } else {
                    if (preferences.getBoolean("prnot", true)) notifyazan(context, n + (lang * 6));
                }
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                PendingIntent pendingIntent2 = null;
                int iqamadt = 0;
                Intent intent2 = new Intent(context, MyBroadcast.class);
                // Only the prayer alarm itself, not its iqamat, schedules an iqamat. The delay is
                // read from name+"+p" in minutes, and request code n+10 (10-15) stays apart from
                // the prayer alarms' codes 1-6.
                if (intent.getStringExtra("name").contains(Texts.prayerNames[n]) && !intent.getStringExtra("name").contains(Texts.prayerNames[n] + "p")) {
                    iqamadt = preferences.getInt(Texts.prayerNames[n] + "+p", 0);
                    intent2.putExtra("name", Texts.prayerNames[n] + "p");
                    pendingIntent2 = PendingIntent.getBroadcast(context, n + 10, intent2, 0);
                }
                // Scheduled only with a positive delay and "ptnotify" on; a 10-minute delay fires
                // at now + 10*60*1000 = 600000 ms.
                if (iqamadt > 0 && preferences.getBoolean("ptnotify",false)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + iqamadt * 60 * 1000, pendingIntent2);
                        else
                            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + iqamadt * 60 * 1000, 10000, pendingIntent2);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + iqamadt * 60 * 1000, pendingIntent2);
                    }
                }
                // The slot-5 alarm reschedules every slot from the next day's times. Other slots
                // store the next prayer index modulo 5, so slot 4 stores 0.
                if (n == 5) setalarms(context);
                if (n != 5) preferences.edit().putInt("nextpray", (n + 1) % 5).commit();
            }

            // Refreshes the three widget providers with an "update_widget" broadcast each.
            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for the same target before
            // sending.
            Intent prayerStatusIntent = new Intent(context, PrayerStatus.class);
            prayerStatusIntent.setAction("update_widget");
            PendingIntent pendingIntent;
            pendingIntent = PendingIntent.getBroadcast(context, 0, prayerStatusIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }

            Intent prayerTimeIntent = new Intent(context, VerPrayertime.class);
            prayerTimeIntent.setAction("update_widget");
            pendingIntent = PendingIntent.getBroadcast(context, 0, prayerTimeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }

            Intent prayerTimeIntent1 = new Intent(context, VerPrayertimebig.class);
            prayerTimeIntent1.setAction("update_widget");
            pendingIntent = PendingIntent.getBroadcast(context, 0, prayerTimeIntent1, PendingIntent.FLAG_CANCEL_CURRENT);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }
}
