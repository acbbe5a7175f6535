/*
 * Redraws its widgets through PrayerStatus's path, showing five lines instead of one name and
 * time.
 */
package arz.prayertime;

import android.content.SharedPreferences;

/**
 * Widget that shows the five prayers and their times, one a line.
 */
public class VerPrayertime extends PrayerStatus {

    /**
     * With no times saved, each line is the name followed by a trailing space.
     */
    static String lines(SharedPreferences preferences) {
        String[] times = times(preferences);
        int lang = preferences.getInt("language", 0);
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            if (i > 0) lines.append('\n');
            lines.append(Texts.prayerNames[i + lang * 6]).append(' ').append(times[i]);
        }
        return lines.toString();
    }

    @Override
    String text(SharedPreferences preferences) {
        return lines(preferences);
    }
}
