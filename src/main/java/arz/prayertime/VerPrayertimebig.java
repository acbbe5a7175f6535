/*
 * Same text as VerPrayertime; only the layout resource differs.
 */
package arz.prayertime;

/**
 * VerPrayertime in a bigger layout.
 */
public class VerPrayertimebig extends VerPrayertime {
    @Override
    int layout() {
        return R.layout.widget_big;
    }
}
