/*
 * Checks how push messages are handled: one path goes through the Firebase receiver and a real
 * service start, the other calls onMessageReceived directly. The title picks a rule, such as
 * storing a setting, offering an update, showing a message in the user's language or asking to
 * share, and any other title is shown as it stands in notification 99.
 */
package arz.prayertime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceIdReceiver;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Push messages, as the device delivers them and by the rules MyFirebaseMessagingService applies.
 */
public class PushTest extends AppTest {
    /** Delivers a data message the way the device does, and waits until the service has handled it. */
    void push(String title, String text) throws InterruptedException {
        // Action, explicit receiver, foreground flag and a "from" sender, as a data message
        // arrives from the device; title and text ride as extras and become the message data.
        Intent received = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, FirebaseInstanceIdReceiver.class)
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("from", "123").putExtra("title", title).putExtra("text", text);
        send(received);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyFirebaseMessagingService.class.getName(), started.getComponent().getClassName());
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class, started).create().startCommand(0, 1).get();
        // The service handles the message off the main thread and stops itself when done, so the
        // test polls for up to 100 × 50 ms = 5 seconds, idling the looper for any posted work.
        for (int wait = 0; wait < 100 && !shadowOf(service).isStoppedBySelf(); wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    void receive(MyFirebaseMessagingService service, String title, String text) {
        Bundle data = new Bundle();
        // Left out when null so that a message with no title can be tested.
        if (title != null) data.putString("title", title);
        data.putString("text", text);
        // Skips the receiver and handler thread, so the rules run at once.
        service.onMessageReceived(new RemoteMessage(data));
    }

    Notification shown() {
        return shadowOf(notifications).getNotification(99);
    }

    @Test
    public void pushMessagesFromTheDeviceStoreSettingsAndNotify() throws InterruptedException {
        // SetInt takes "value:key": 15 is saved under count and no notification shows.
        push("SetInt", "15:count");
        assertEquals(15, preferences.getInt("count", 0));
        assertNull(shown());
        // Any other title is shown as it is, with the text as body.
        push("Hello", "Salam");
        assertEquals("Hello", shown().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Salam", shown().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void settingMessagesFollowTheirRules() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // popvm starts false so the test can see whether SetFlag changes it.
        preferences.edit().putBoolean("popvm", false).commit();
        receive(service, "SetFlag", "popvm");
        receive(service, "SetFlag", "popv");
        // SetLong takes the same value:key form as SetInt.
        receive(service, "SetLong", "20:last");
        // AdID_Adv saves the text under its own title.
        receive(service, "AdID_Adv", "ad-1");
        // SetFlag leaves popvm false while it sets popv true.
        assertFalse(preferences.getBoolean("popvm", true));
        assertTrue(preferences.getBoolean("popv", false));
        assertEquals(20L, preferences.getLong("last", 0));
        assertEquals("ad-1", preferences.getString("AdID_Adv", null));
        // ClearFlag sets the flag false.
        receive(service, "ClearFlag", "popv");
        assertFalse(preferences.getBoolean("popv", true));
    }

    @Test
    public void notificationMessagesShowOnlyWhatTheirRulesAllow() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Empty and missing titles show nothing.
        receive(service, "", "nothing");
        receive(service, null, "nothing");
        // Version 2.8 shows nothing; 3.1 shows the update title and is saved as update-v.
        receive(service, "ServerPTApp", "ver2.8");
        assertNull(shown());
        receive(service, "ServerPTApp", "ver3.1");
        assertEquals(Texts.tupdate[0], shown().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3.1f, preferences.getFloat("update-v", 0), 0.001f);

        preferences.edit().putInt("language", 1).commit();
        // @#n marks the part for language n; with language 1 only the Arabic part is shown.
        receive(service, "ServerPTMsg", "@#0Peace@#1سلام@#2Damai");
        assertEquals("سلام", shown().extras.getString(Notification.EXTRA_TEXT));
        // With no part for the current language, the whole text is shown unsplit.
        receive(service, "ServerPTMsg", "@#0Peace@#2Damai");
        assertEquals("@#0Peace@#2Damai", shown().extras.getString(Notification.EXTRA_TEXT));
        receive(service, "ServerPTShare", "");
        // The share body is admsg at 1*6 + 3 = 9.
        assertEquals(Texts.admsg[9], shown().extras.getString(Notification.EXTRA_TEXT));
    }
}
