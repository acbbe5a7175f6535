/*
 * Plays the call to prayer for an alarm as a foreground service. onStartCommand reads the prayer
 * slot and sound choice from the "iHealth" preferences and posts a notification through
 * notifyazan. It then plays the chosen clip on the alarm stream and, unless told not to, a dua
 * after it. The service stops itself when playback ends, on an "AlarmStop" broadcast, or when
 * started without an action; onDestroy releases the player and clears the "iqamat" flag that the
 * completion listener reads. setalarms computes tomorrow's times with PrayTime, caches them under
 * "prayer_time" and schedules one MyBroadcast alarm per slot.
 */
package arz.prayertime;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * Per-start state lives in fields: azan is the chosen index into azans, or -1 after a boot start,
 * and lang selects the language block of Texts.
 */
public class AzanSvc extends Service {

    /**
     * Current player, or null between clips; each completion listener releases its player and
     * nulls this before onDestroy can see it.
     */
    MediaPlayer mp = null;
    /**
     * Sound choices indexed by the stored azan setting. Entries 3 and 12 (length - 2) are 0 and
     * handled in code: 3 plays the system alarm ringtone and 12 plays a per-prayer custom file.
     * The last entry, index 13, is the iqamat clip.
     */
    int[] azans = {R.raw.qitaami, R.raw.azan21, R.raw.jazairi, 0, R.raw.pak, R.raw.mustapha, R.raw.madinah, R.raw.makkah, R.raw.hosari, R.raw.malay, R.raw.fajr, R.raw.aqsa, 0, R.raw.iqamat};
    /**
     * Hours (0-23) and minutes for the six slots, filled by setalarms; slot 5 is derived from slot
     * 0.
     */
    int[] prayerhr = {0, 0, 0, 0, 0, 0};
    int[] prayermn = {0, 0, 0, 0, 0, 0};
    int lang = 0;
    int azan = 0;
    SharedPreferences preferences;

    public AzanSvc() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so clients can only start and stop the service.
        return null;
    }

    /**
     * Registered on each start for the "AlarmStop" action; stopSelf leads to onDestroy, which
     * releases the player.
     */
    public BroadcastReceiver stopServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Loaded on every start; onDestroy and the completion listeners read this field.
        preferences = getSharedPreferences("iHealth", Context.MODE_PRIVATE);

        // When set, sound plays even if the ringer is silent or on vibrate.
        boolean always = preferences.getBoolean("always", false);
        lang = preferences.getInt("language", 0);

        String action;
        // A start without an intent or an action has nothing to play, so the service ends at once
        // and is not restarted.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        } else {
            if (intent.getAction() == null) {
                stopSelf();
                return START_NOT_STICKY;
            } else {
                action = intent.getAction();
            }
        }

        // A service started with startForegroundService on Android O and later must call
        // startForeground. The boot start therefore posts the notification for index 0, removes it
        // straight away and exits.
        if (action.equals("bootcomp")) {
            azan = -1;
            notifyazan(this, 0);
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Picks the slot whose prayer name appears in the action; if several match, the last index
        // wins. The stored sound defaults to 10 for slot 0 and 0 for the others, so a slot-0 alarm
        // with no setting plays azans[10].
        int npray = 0;
        for (int i = 0; i < 6; i++) {
            if (action.contains(Texts.prayerNames[i])) {
                azan = preferences.getInt(Texts.prayerNames[i] + "Azan", (i == 0) ? 10 : 0);
                npray = i;
            }
        }

        // Registered before playback starts, so a stop broadcast that arrives during the clip ends
        // the service.
        registerReceiver(stopServiceReceiver, new IntentFilter("AlarmStop"));
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Texts.prayerNames is offset by six per language, e.g. language 2 and prayer 3 give index
        // 15.
        notifyazan(this, npray + (lang * 6));

        // Sound needs the ringer in normal mode unless "always" is set; the vibration below is
        // decided separately.
        if (always || am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            try {
                mp = new MediaPlayer();
                mp.setAudioStreamType(AudioManager.STREAM_ALARM);
                // An action holding the prayer name plus "p" is the iqamat alarm that MyBroadcast
                // schedules. Setting "iqamat" makes the completion listener stop after this single
                // clip instead of playing the dua.
                if (action.contains(Texts.prayerNames[npray] + "p")) {
                    preferences.edit().putBoolean("iqamat", true).commit();
                    mp.setDataSource(this, Uri.parse("android.resource://arz.prayertime/" + azans[azans.length - 1]));
                } else {
                    if (azan == azans.length - 2) {
                        // Index 12 loads custom_<slot+1>.mp3 from the app's private "azan"
                        // directory, so slot 2 reads custom_3.mp3; azans[0] is used when the file
                        // is missing.
                        File customAzan = new File(getDir("azan", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "custom_" + (npray + 1) + ".mp3");
                        if (customAzan.exists()) mp.setDataSource(this, Uri.fromFile(customAzan));
                        else
                            mp.setDataSource(this, Uri.parse("android.resource://arz.prayertime/" + azans[0]));
                    } else if (azan != 3)
                        mp.setDataSource(this, Uri.parse("android.resource://arz.prayertime/" + azans[azan]));
                    else
                        mp.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                }

                // prepare runs synchronously. A failure here or in setDataSource jumps to the
                // catch below, and then nothing plays.
                mp.prepare();
                mp.start();

                // Each finished player is released and mp nulled before the next clip is created.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        try {
                            player.release();
                            mp = null;
                            // The alarm tone, "nodua" or an iqamat ends the service after one
                            // clip. Otherwise the dua plays next, and the service stops when it
                            // finishes or fails to load.
                            if (azan == 3 || preferences.getBoolean("nodua", false) || preferences.getBoolean("iqamat", false)) {
                                preferences.edit().putBoolean("iqamat", false).commit();
                                stopSelf();
                            } else {
                                mp = new MediaPlayer();
                                mp.setAudioStreamType(AudioManager.STREAM_ALARM);
                                mp.setDataSource(getApplicationContext(), Uri.parse("android.resource://arz.prayertime/" + R.raw.dua));
                                mp.prepare();
                                mp.start();
                                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer player) {
                                        player.release();
                                        mp = null;
                                        stopSelf();
                                    }
                                });
                            }
                        } catch (IOException e) {
                            stopSelf();
                        }
                    }
                });
            } catch (Exception e) {
                // Playback errors are only printed; the notification's stop button still reaches
                // MyBroadcast, which stops the service.
                e.printStackTrace();
            }

        }

        // Vibrates for one second in both normal and vibrate modes, whether or not sound played.
        if (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(1000);
        }

        // The system does not restart the service if it is killed; the next alarm starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clears the flag in case the service was stopped mid-clip, so the next azan is not
        // treated as an iqamat.
        preferences.edit().putBoolean("iqamat", false).commit();
        if (mp != null) mp.release();
        try {
            // The boot path stops before the receiver is registered, and unregisterReceiver throws
            // IllegalArgumentException for a receiver that was never registered.
            unregisterReceiver(stopServiceReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the foreground notification for prayer-name index n, where n already includes the
     * language offset. The stop button broadcasts "stop" to MyBroadcast. On Honeycomb and later a
     * tap opens PrayerTimeSetting; on older versions a tap also stops. Request code n+1 keeps each
     * prayer's activity PendingIntent separate, and id 1 is shared with MyBroadcast's
     * notification.
     */
    public void notifyazan(Context aContext, int n) {

        Intent stopIntent = new Intent(aContext, MyBroadcast.class);
        stopIntent.putExtra("name", "stop");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(aContext, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intent = new Intent(aContext, PrayerTimeSetting.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(aContext, n + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // lang % 9 == 1 (for example 1 or 10) selects the notifya layout; language 1 also puts the
        // title text before the prayer name.
        RemoteViews remoteViews = new RemoteViews(aContext.getPackageName(), (lang % 9) == 1 ? R.layout.notifya : R.layout.notify);
        remoteViews.setTextViewText(R.id.nottitle, Texts.prayerNames[n] + " " + Texts.tpt[lang]);
        if (lang == 1) remoteViews.setTextViewText(R.id.nottitle, Texts.tpt[lang] + " " + Texts.prayerNames[n]);
        remoteViews.setTextViewText(R.id.nottext, Texts.tpmsg[lang]);
        remoteViews.setOnClickPendingIntent(R.id.stop, pendingIntent);

        // Calling createNotificationChannel again with an existing id keeps that channel, so this
        // is repeated on every call before building for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("arz.prayertime", "Channel One", NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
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

        startForeground(1, notibuilder.build());
    }

    /**
     * Computes prayer times for tomorrow's date at the stored coordinates and schedules the six
     * alarms. If the result has no ':' or ',' after its first character, the cached "prayer_time"
     * string is used instead and written back.
     */
    public void setalarms() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 1);
        // Coordinates are stored as strings; the literal defaults apply when none are saved.
        String answer = PrayTime.main(this, cal, Double.valueOf(preferences.getString("Latitude", "" + 24.4683)), Double.valueOf(preferences.getString("Longitude", "" + 39.6108)));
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
                // Each entry reads as h:mm followed by am or pm, converted to 24-hour form. "12
                // am" stays 12, then becomes (12+12)%24 = 0. "12 pm" becomes 24, then 36%24 = 12.
                prayerhr[i] = Integer.valueOf(todaypt.substring(0, todaypt.indexOf(":")));
                todaypt = todaypt.substring(todaypt.indexOf(":") + 1);
                prayermn[i] = Integer.valueOf(todaypt.substring(0, todaypt.indexOf(" ")));
                todaypt = todaypt.substring(todaypt.indexOf(" ") + 1);
                String tpampm = (i == 4) ? todaypt : todaypt.substring(0, todaypt.indexOf(","));
                if (tpampm.equals("pm")) prayerhr[i] = prayerhr[i] + 12;
                prayerhr[i] = (prayerhr[i] % 12 == 0) ? (prayerhr[i] + 12) % 24 : prayerhr[i];
                // One extra comma field is skipped after the first and fourth times, so the string
                // holds seven fields and five are kept. The last time has no trailing comma, so
                // what remains is its am/pm marker.
                if (i < 4) todaypt = todaypt.substring(todaypt.indexOf(",") + 1);
                if (i == 0 || i == 3) todaypt = todaypt.substring(todaypt.indexOf(",") + 1);
            }

            // Slot 5 is slot 0 plus the "Tahajud+" minute offset (default -30), borrowing an hour
            // when the sum is negative. Fajr 4:20 gives 3:50, and Fajr 0:20 uses hour 24 to give
            // 23:50.
            prayermn[5] = preferences.getInt("Tahajud+", -30);
            prayerhr[5] = ((prayerhr[0] != 0) ? prayerhr[0] : 24) - ((prayermn[0] + prayermn[5] >= 0) ? 0 : 1);
            prayermn[5] = (prayermn[0] + prayermn[5] >= 0) ? (prayermn[0] + prayermn[5]) : (60 + prayermn[0] + prayermn[5]);

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(this, MyBroadcast.class);
            for (int i = 0; i < 6; i++) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                intent.putExtra("name", Texts.prayerNames[i]);
                // Request codes 1-6 keep the slots apart, so rescheduling a slot replaces only
                // that slot's earlier alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, i + 1, intent, 0);
                // A time already passed today moves to tomorrow. Outside boot (azan != -1), Tahajud
                // (slot 5) always moves, as in MyBroadcast.setalarms.
                if (((azan != -1 && i == 5) || (calendar.get(Calendar.HOUR_OF_DAY) > prayerhr[i]) || ((calendar.get(Calendar.HOUR_OF_DAY) == prayerhr[i]) && (calendar.get(Calendar.MINUTE) >= prayermn[i]))))
                    calendar.add(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR_OF_DAY, prayerhr[i]);
                calendar.set(Calendar.MINUTE, prayermn[i]);
                calendar.set(Calendar.SECOND, 0);
                // API 23 and later fire exactly even in Doze, API 19-22 allow a 10-second window,
                // and older versions use set, which is exact there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    else
                        alarmManager.setWindow(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 10000, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                }
            }
        } else FirebaseCrash.report(new Exception(todaypt));
    }
}
