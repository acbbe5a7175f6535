/*
 * Holds the text tables that the other classes index by the "language" preference.
 */
package arz.prayertime;

/**
 * The app's texts, one entry per language (0 English, 1 Arabic, 2 Malay) or, where six go with a
 * language, six per language starting at lang*6. The language-0 prayer names are also the alarm
 * names and preference keys.
 */
public class Texts {
    /**
     * Indexed as prayer + lang*6, so Arabic Asr is entry 8; Tahajud at 5 has a name but no place
     * among the five saved times.
     */
    public static String[] prayerNames = {
            "Fajr", "Dhuhr", "Asr", "Maghrib", "Isha", "Tahajud",
            "الفجر", "الظهر", "العصر", "المغرب", "العشاء", "التهجد",
            "Subuh", "Zohor", "Asar", "Maghrib", "Isyak", "Tahajud"};
    /**
     * Goes with the prayer name in the notification title: after it, before it in Arabic.
     */
    public static String[] tpt = {"Prayer Time", "حان وقت صلاة", "telah masuk"};
    /**
     * Notification body, one per language.
     */
    public static String[] tpmsg = {"It is time to pray", "حي على الصلاة", "Marilah menunaikan solat"};
    /**
     * Title of the notice for a newer version.
     */
    public static String[] tupdate = {"A new version is available", "يتوفر إصدار جديد", "Versi baharu tersedia"};
    /**
     * Entry lang*6+3 asks the user to share the app.
     */
    public static String[] admsg = {
            "", "", "", "Share the app with your friends", "", "",
            "", "", "", "شارك التطبيق مع أصدقائك", "", "",
            "", "", "", "Kongsi aplikasi ini dengan rakan anda", "", ""};
    /**
     * The reminder that islamicmessages.MyService shows on unlock.
     */
    public static String[] reminder = {"Remember Allah often", "اذكروا الله كثيرا", "Ingatlah Allah selalu"};
}
