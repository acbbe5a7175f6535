/*
 * Launcher screen that re-arms the alarms and shows the saved times as plain text.
 */
package arz.prayertime;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The app's launcher and the screen that the notifications open: it shows the saved times.
 */
public class PrayerTimeSetting extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new install has no alarm until the next boot, so the six are armed here as boot does.
        MyBroadcast receiver = new MyBroadcast();
        receiver.preferences = getSharedPreferences("iHealth", MODE_PRIVATE);
        receiver.azan = -1;
        receiver.setalarms(this);
        TextView times = new TextView(this);
        times.setTextSize(20);
        times.setPadding(32, 32, 32, 32);
        // The same five lines as the list widget.
        times.setText(VerPrayertime.lines(receiver.preferences));
        setContentView(times);
    }
}
