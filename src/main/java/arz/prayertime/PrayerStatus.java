/*
 * Fills home-screen widgets with the next prayer's name and saved time. An "update_widget"
 * broadcast or the system's own update runs onUpdate, which reads the shared "iHealth"
 * preferences; subclasses change only layout and text.
 */
package arz.prayertime;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

/**
 * Widget that shows the next prayer and its time. MyBroadcast sends it "update_widget" after each
 * alarm.
 */
public class PrayerStatus extends AppWidgetProvider {
    /**
     * The fields of "prayer_time" that hold the five prayers, the ones setalarms takes.
     */
    static final int[] FIELDS = {0, 2, 3, 4, 6};

    /**
     * Saved times of the five prayers in order; a saved string with fewer than seven fields, or
     * none at all, gives five empty strings.
     */
    static String[] times(SharedPreferences preferences) {
        String[] fields = preferences.getString("prayer_time", "").split(",");
        String[] times = {"", "", "", "", ""};
        if (fields.length > 6) for (int i = 0; i < 5; i++) times[i] = fields[FIELDS[i]];
        return times;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("update_widget".equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // getClass() makes each subclass redraw only its own widgets.
            onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, getClass())));
        } else super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        SharedPreferences preferences = context.getSharedPreferences("iHealth", Context.MODE_PRIVATE);
        // Each layout must hold a TextView with the id times.
        RemoteViews views = new RemoteViews(context.getPackageName(), layout());
        views.setTextViewText(R.id.times, text(preferences));
        // One RemoteViews is applied to every id.
        manager.updateAppWidget(ids, views);
    }

    int layout() {
        return R.layout.widget;
    }

    String text(SharedPreferences preferences) {
        int next = preferences.getInt("nextpray", 0);
        // nextpray picks the name within the language's block of six and the time among the five;
        // nextpray 3 in English gives Maghrib with field 4.
        return Texts.prayerNames[next + preferences.getInt("language", 0) * 6] + " " + times(preferences)[next];
    }
}
