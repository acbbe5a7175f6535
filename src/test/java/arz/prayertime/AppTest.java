/*
 * Base for the Robolectric tests: it shares the app, its "iHealth" preferences and the
 * notification manager, and gives helpers that send broadcasts and run the main looper, find armed
 * alarms by request code, register media for ShadowMediaPlayer and start AzanSvc as the system
 * would.
 */
package arz.prayertime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/**
 * The app, its preferences and what the tests read of alarms, clips and notifications.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences preferences = app.getSharedPreferences("iHealth", Context.MODE_PRIVATE);
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    void send(Intent intent) {
        app.sendBroadcast(intent);
        // Robolectric holds main-looper work until idled, so receivers finish before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void alarm(String name) {
        // An alarm is simulated by the broadcast alone; the name extra says which one fired.
        send(new Intent(app, MyBroadcast.class).putExtra("name", name));
    }

    List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** The trigger time of the alarm with this request code. */
    long alarmAt(int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms())
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm.getTriggerAtMs();
        throw new AssertionError("no alarm " + requestCode);
    }

    String clock(long millis) {
        // Lower case, to match PrayTime's "h:mm am" strings.
        return new SimpleDateFormat("h:mm a", Locale.US).format(millis).toLowerCase(Locale.US);
    }

    DataSource clip(int id) {
        DataSource source = DataSource.toDataSource(app, Uri.parse("android.resource://arz.prayertime/" + id));
        // ShadowMediaPlayer needs media info for a source before a player can load it; 1000 ms
        // long with no preparation delay, so play() runs a clip to its end.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        return source;
    }

    /** Starts the service as the system does; a killed azan is not to be restarted. */
    AzanSvc startAzan(Intent intent) {
        AzanSvc service = Robolectric.buildService(AzanSvc.class, intent).create().get();
        // create() does not run onStartCommand, so it is called once here to check its return
        // value.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
        return service;
    }

    void play() {
        // One second of looper time, the length of each registered clip, so the current clip
        // completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /** The five prayer alarms stand at fields 0, 2, 3, 4 and 6 of the times. */
    void assertFieldTimes(String times) {
        String[] fields = times.split(",");
        int[] prayerFields = {0, 2, 3, 4, 6};
        // Alarm i+1 must fire at the clock time in field prayerFields[i], read in the default time
        // zone.
        for (int i = 0; i < 5; i++) assertEquals(fields[prayerFields[i]], clock(alarmAt(i + 1)));
    }
}
