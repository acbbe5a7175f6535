/*
 * Runs each app job end to end: boot and launch arming the alarms, an alarm starting AzanSvc or
 * only notifying, the iqamat, three ways to stop the azan, the unlock popup, the widgets and
 * setalarms inside the service. Each test starts from the broadcast, intent or launch the system
 * would deliver, then checks alarms, started services, notifications and views through
 * Robolectric's shadows.
 */
package arz.prayertime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import arz.prayertime.islamicmessages.MyService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;
import java.util.List;

/**
 * One test a job, each from the start the app gives it.
 */
public class JobsTest extends AppTest {
    @Test
    public void bootArmsTheSixAlarmsAtPrayTimesAndStartsAzanSvc() {
        // With coordinates saved, boot computes new times instead of keeping old ones.
        preferences.edit().putString("Latitude", "21.4225").putString("Longitude", "39.8262").commit();
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Expected for tomorrow's date, the date the boot path computes for.
        String times = PrayTime.main(app, tomorrow, 21.4225, 39.8262);
        assertEquals(times, preferences.getString("prayer_time", null));
        // Six alarms: the five prayers and Tahajud.
        assertEquals(6, alarms().size());
        assertFieldTimes(times);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AzanSvc.class.getName(), started.getComponent().getClassName());
        assertEquals("bootcomp", started.getAction());
    }

    @Test
    public void prayerAlarmPlaysAzanAndDuaWhenSwitchedOnAndOnlyNotifiesWhenOff() {
        // Dhuhr switched on with azan choice 1, iqamat 10 minutes later and prayer notifications
        // on.
        preferences.edit().putBoolean("Dhuhr", true).putInt("DhuhrAzan", 1).putInt("Dhuhr+p", 10).putBoolean("ptnotify", true).commit();
        alarm("Dhuhr");
        // The iqamat alarm, request code 11, lies within 10 minutes; the lower bound leaves a
        // minute for the test's own run time.
        long iqamat = alarmAt(11) - System.currentTimeMillis();
        assertTrue(iqamat > 9 * 60000 && iqamat <= 10 * 60000);
        // After Dhuhr the next prayer is Asr, index 2 of the five.
        assertEquals(2, preferences.getInt("nextpray", -1));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("Dhuhr", started.getAction());
        // Registered before the service starts, because it loads its clip on start.
        DataSource azan = clip(R.raw.azan21);
        DataSource dua = clip(R.raw.dua);
        AzanSvc service = startAzan(started);
        // The azan runs as a foreground service under notification id 1.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Dhuhr Prayer Time", title(shadowOf(service).getLastForegroundNotification()));
        assertEquals(azan, shadowOf(service.mp).getDataSource());
        assertTrue(service.mp.isPlaying());
        assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Each play() finishes one clip: the azan leads to the dua, the dua to stopSelf.
        play();
        assertEquals(dua, shadowOf(service.mp).getDataSource());
        play();
        assertTrue(shadowOf(service).isStoppedBySelf());

        alarm("Asr");
        // Asr is not switched on, so no service starts and notification 1 is the only sign.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Asr Prayer Time", title(shadowOf(notifications).getNotification(1)));
        alarm("Tahajud");
        // Tahajud re-arms the six daily alarms; the iqamat alarm from Dhuhr stays, making seven.
        assertEquals(1 + 6, alarms().size()); // the iqamat and the six re-armed
    }

    @Test
    public void iqamatAlarmPlaysTheIqamatClipOnceAndStops() {
        preferences.edit().putBoolean("Maghrib", true).putInt("Maghrib+p", 10).putBoolean("ptnotify", true).commit();
        // A name ending in p is an iqamat alarm and arms nothing new.
        alarm("Maghribp");
        assertTrue(alarms().isEmpty());

        DataSource iqamat = clip(R.raw.iqamat);
        AzanSvc service = startAzan(shadowOf(app).getNextStartedService());
        assertEquals(iqamat, shadowOf(service.mp).getDataSource());
        // One clip, then stop: no dua follows the iqamat.
        play();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopButtonPhoneStateAndAlarmStopStopTheAzan() {
        alarm("Isha");
        assertNotNull(shadowOf(notifications).getNotification(1));
        // The stop alarm stops AzanSvc and cancels notification 1.
        alarm("stop");
        assertEquals(AzanSvc.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(1));

        // A phone state change also stops the service.
        send(new Intent("android.intent.action.PHONE_STATE"));
        assertEquals(AzanSvc.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Registered so that the Isha service can load its clip.
        clip(R.raw.qitaami);
        AzanSvc service = startAzan(new Intent(app, AzanSvc.class).setAction("Isha"));
        // A running service stops itself on the AlarmStop broadcast.
        send(new Intent("AlarmStop"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void unlockShowsThePopupOnlyWhenAllowedToDrawOverApps() {
        preferences.edit().putBoolean("popv", true).commit();
        // popv alone is not enough: without permission to draw over apps nothing starts.
        send(new Intent(Intent.ACTION_USER_PRESENT));
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        send(new Intent(Intent.ACTION_USER_PRESENT));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        // Robolectric's window manager records added views, so the popup can be found and clicked.
        MyService service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1).get();
        WindowManager windows = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        assertEquals(Texts.reminder[0], ((TextView) shown.get(0)).getText().toString());
        shown.get(0).performClick();
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void azanSvcSetalarmsArmsTheSixAlarms() {
        // No sun angle is reached at the pole, so the saved times are armed.
        preferences.edit().putString("Latitude", "90").putString("prayer_time", "4:50 am,6:10 am,12:20 pm,3:45 pm,6:30 pm,6:30 pm,11:59 pm").commit();
        clip(R.raw.qitaami);
        AzanSvc service = startAzan(new Intent(app, AzanSvc.class).setAction("Asr"));
        // Called directly on a running service, not through a broadcast.
        service.setalarms();

        assertEquals(6, alarms().size());
        assertFieldTimes(preferences.getString("prayer_time", ""));
        // Tahajud is armed 30 minutes before Fajr: 4:50 am less 30 minutes is 4:20 am.
        assertEquals("4:20 am", clock(alarmAt(6)));
        // Isha is set for its next time, within a day; only Tahajud is always put off to tomorrow.
        assertTrue(alarmAt(5) - System.currentTimeMillis() < 24 * 3600000L);
    }

    @Test
    public void widgetsRedrawTheSavedTimesAfterAnAlarm() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // One widget for each provider, each inflated from its own layout.
        int status = shadowOf(widgets).createWidget(PrayerStatus.class, R.layout.widget);
        int list = shadowOf(widgets).createWidget(VerPrayertime.class, R.layout.widget);
        int big = shadowOf(widgets).createWidget(VerPrayertimebig.class, R.layout.widget_big);
        preferences.edit().putString("prayer_time", "5:01 am,6:20 am,12:10 pm,3:30 pm,6:00 pm,6:00 pm,7:30 pm").commit();

        // The Asr alarm moves nextpray to Maghrib and sends update_widget, which each provider
        // applies to its own widgets.
        alarm("Asr");
        // Maghrib's time comes from field 4, equal to field 5 here.
        assertEquals("Maghrib 6:00 pm", ((TextView) shadowOf(widgets).getViewFor(status)).getText().toString());
        String lines = "Fajr 5:01 am\nDhuhr 12:10 pm\nAsr 3:30 pm\nMaghrib 6:00 pm\nIsha 7:30 pm";
        assertEquals(lines, ((TextView) shadowOf(widgets).getViewFor(list)).getText().toString());
        assertEquals(lines, ((TextView) shadowOf(widgets).getViewFor(big)).getText().toString());
    }

    @Test
    public void launcherOpensTheSettingScreenWithTheTimesAndArmsTheAlarms() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("arz.prayertime");
        assertEquals(PrayerTimeSetting.class.getName(), launch.getComponent().getClassName());
        // setup() runs onCreate, which arms the alarms before the text is read.
        PrayerTimeSetting activity = Robolectric.buildActivity(PrayerTimeSetting.class, launch).setup().get();

        // Read after onCreate, so these are the times setalarms left saved.
        String times = preferences.getString("prayer_time", "");
        String[] fields = times.split(",");
        assertEquals(6, alarms().size());
        assertFieldTimes(times);
        // The activity's only view is the TextView set as its content.
        TextView shown = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shown.getText().toString().startsWith("Fajr " + fields[0] + "\nDhuhr " + fields[2]));
    }
}
