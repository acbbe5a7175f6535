/*
 * Checks the rules the jobs build on: how setalarms reads saved clock strings and derives Tahajud,
 * which sound AzanSvc picks from the per-prayer choice, a custom file and nodua, and how close
 * PrayTime comes to known sun times.
 */
package arz.prayertime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The rules that the jobs rest on: parsing the times, choosing the sound, computing the times.
 */
public class RulesTest extends AppTest {

    @Test
    public void setalarmsParsesTwelveOClockAndPmBorrowsForTahajudAndKeepsTheSavedTimesWithoutNewOnes() {
        // No sun angle is reached at the pole, so PrayTime gives nothing and the saved times stay.
        String saved = "12:05 am,6:00 am,12:15 pm,3:40 pm,6:20 pm,6:20 pm,8:00 pm";
        preferences.edit().putString("Latitude", "90").putString("prayer_time", saved).commit();
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // Boot leaves the saved string unchanged when PrayTime returns empty.
        assertEquals(saved, preferences.getString("prayer_time", null));
        // 12:05 am is read as 0:05 and 12:15 pm as 12:15; Tahajud, 30 minutes before 12:05 am,
        // falls back into the evening before at 11:35 pm.
        String[] expected = {"12:05 am", "12:15 pm", "3:40 pm", "6:20 pm", "8:00 pm", "11:35 pm"};
        long now = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            long at = alarmAt(i + 1);
            assertEquals(expected[i], clock(at));
            // A time already passed today is set for tomorrow.
            assertTrue(at > now && at <= now + 24 * 3600000L);
        }
    }

    @Test
    public void azanSvcPlaysTheAlarmToneTheCustomFileOrItsFallbackAndSkipsTheDuaOnNodua() throws Exception {
        // Asr takes choice 3, Isha and Maghrib choice 12, and nodua holds for all.
        preferences.edit().putInt("AsrAzan", 3).putInt("IshaAzan", 12).putInt("MaghribAzan", 12).putBoolean("nodua", true).commit();
        DataSource tone = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        ShadowMediaPlayer.addMediaInfo(tone, new ShadowMediaPlayer.MediaInfo(1000, 0));
        AzanSvc service = startAzan(new Intent(app, AzanSvc.class).setAction("Asr"));
        // Choice 3 plays the system's default alarm tone.
        assertEquals(tone, shadowOf(service.mp).getDataSource());

        // An empty file in the app's private azan folder is enough, since the player only needs
        // the registered media info.
        File custom = new File(app.getDir("azan", Context.MODE_PRIVATE), "custom_5.mp3");
        assertTrue(custom.createNewFile());
        DataSource file = DataSource.toDataSource(app, Uri.fromFile(custom));
        ShadowMediaPlayer.addMediaInfo(file, new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = startAzan(new Intent(app, AzanSvc.class).setAction("Isha"));
        assertEquals(file, shadowOf(service.mp).getDataSource());
        play();
        // With nodua the service stops after the one file instead of going on to the dua.
        assertTrue(shadowOf(service).isStoppedBySelf());

        DataSource first = clip(R.raw.qitaami);
        service = startAzan(new Intent(app, AzanSvc.class).setAction("Maghrib"));
        // Maghrib, with the same choice, does not use custom_5.mp3 and falls back to qitaami.
        assertEquals(first, shadowOf(service.mp).getDataSource());
    }

    @Test
    public void prayTimeMatchesLondonsSunriseNoonAndSunsetAtTheWinterSolstice() throws Exception {
        // Published for London on 21 December: sunrise 8:04, solar noon 11:58, sunset 15:53.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
        // London is at UTC+0 in winter, so its clock strings equal UTC.
        day.set(2026, Calendar.DECEMBER, 21, 12, 0);
        String[] times = PrayTime.main(app, day, 51.5074, -0.1278).split(",");
        assertEquals(7, times.length);
        SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.US);
        // Parsing in UTC on the default epoch day makes getTime()/60000 the minutes since
        // midnight.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long[] published = {8 * 60 + 4, 11 * 60 + 58, 15 * 60 + 53};
        int[] fields = {1, 2, 4};
        for (int i = 0; i < 3; i++)
            assertEquals(published[i], format.parse(times[fields[i]].toUpperCase(Locale.US)).getTime() / 60000, 2);
        // Sunset and Maghrib are computed at the same angle, so they match.
        assertEquals(times[4], times[5]);
    }
}
