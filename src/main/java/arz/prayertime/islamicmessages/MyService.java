/*
 * Draws a reminder in the chosen language over other apps each time the service is started, and
 * stops when the user taps it.
 */
package arz.prayertime.islamicmessages;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import arz.prayertime.Texts;

/**
 * Shows a short reminder over other apps on unlock; a tap removes it and stops the service.
 */
public class MyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final TextView popup = new TextView(this);
        popup.setText(Texts.reminder[getSharedPreferences("iHealth", MODE_PRIVATE).getInt("language", 0)]);
        popup.setTextColor(Color.WHITE);
        popup.setBackgroundColor(0xEE004D40);
        popup.setTextSize(18);
        popup.setPadding(48, 48, 48, 48);
        popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes only this popup; each start adds its own, so several starts leave
                // several popups.
                windowManager.removeView(popup);
                stopSelf();
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        windowManager.addView(popup, params);
        // If the process is killed, the service is not restarted, so no popup comes back by
        // itself.
        return START_NOT_STICKY;
    }
}
