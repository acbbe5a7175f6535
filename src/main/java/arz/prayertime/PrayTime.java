/*
 * Turns a date and a place into seven clock times. main converts the date to a Julian day at local
 * solar midnight, then twice runs each time through sunAngleTime or midday, which read the sun's
 * declination and equation of time from sunPosition at that hour, so the second pass samples the
 * sun at the first pass's answer. The resulting solar hours are shifted by longitude and the zone
 * offset and written out by format. No state is kept between calls.
 */
package arz.prayertime;

import android.content.Context;

import java.util.Calendar;

/**
 * Computes a day's prayer times from the sun's position, by one fixed method: Fajr at 18° and Isha
 * at 17° below the horizon, Asr at a shadow factor of 1, Maghrib at sunset.
 */
public class PrayTime {

    /**
     * Returns Fajr, Sunrise, Dhuhr, Asr, Sunset, Maghrib and Isha for the date in the Calendar, in
     * its time zone, each "h:mm am" or "h:mm pm", comma separated; empty where one has no time.
     */
    public static String main(Context context, Calendar cal, double latitude, double longitude) {
        // Offset in hours at that instant, so daylight saving is included; an offset of +3 gives
        // 3.0.
        double zone = cal.getTimeZone().getOffset(cal.getTimeInMillis()) / 3600000.0;
        // Julian date at 0h UT, moved to local solar midnight of the given date.
        double jd = julian(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)) - longitude / 360;
        // Local solar hours: a first guess, refined once from the sun's position at that hour.
        double[] times = {5, 6, 12, 13, 18, 18, 18};
        // Each pass samples the sun at the previous pass's times; all seven old values are read
        // before the array is replaced.
        for (int pass = 0; pass < 2; pass++) {
            // 0.833 degrees below the horizon allows for refraction and the sun's radius at
            // sunrise and sunset; Asr's altitude lies above the horizon, so it is negated to fit
            // sunAngleTime's below-horizon angle.
            times = new double[]{
                    sunAngleTime(jd, times[0], 18, latitude, -1),
                    sunAngleTime(jd, times[1], 0.833, latitude, -1),
                    midday(jd, times[2]),
                    sunAngleTime(jd, times[3], -asrAltitude(jd, times[3], latitude), latitude, 1),
                    sunAngleTime(jd, times[4], 0.833, latitude, 1),
                    sunAngleTime(jd, times[5], 0.833, latitude, 1),
                    sunAngleTime(jd, times[6], 17, latitude, 1)};
        }
        StringBuilder answer = new StringBuilder();
        for (double time : times) {
            // Where the sun never reaches an angle there is no time: the callers keep the saved ones.
            if (Double.isNaN(time)) return "";
            if (answer.length() > 0) answer.append(',');
            // Solar hours minus longitude/15 give UT, plus zone give clock time; at longitude
            // 39.8262 and zone 3 the clock reads solar time + 0.345 hours.
            answer.append(format(time + zone - longitude / 15));
        }
        return answer.toString();
    }

    /**
     * Julian day at 0h UT of a Gregorian date: January and February count as months 13 and 14 of
     * the year before, and b is the Gregorian correction; year 2024, month 2 becomes 2023 and 14,
     * so a = 20 and b = 2 - 20 + 5 = -13.
     */
    static double julian(int year, int month, int day) {
        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        double a = Math.floor(year / 100.0);
        double b = 2 - a + Math.floor(a / 4);
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    }

    /**
     * The sun's declination in degrees and the equation of time in hours at a Julian date.
     */
    static double[] sunPosition(double jd) {
        // Days since Julian day 2451545.0; g is the mean anomaly, q the mean longitude, l the
        // ecliptic longitude and e the obliquity, in degrees before conversion.
        double d = jd - 2451545.0;
        double g = Math.toRadians(357.529 + 0.98560028 * d);
        double q = 280.459 + 0.98564736 * d;
        double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double e = Math.toRadians(23.439 - 0.00000036 * d);
        // Right ascension in hours; atan2 keeps it in the right quadrant.
        double ra = Math.toDegrees(Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l))) / 15;
        // Equation of time wrapped into [-12, 12): Java's % can be negative, so +36 makes it
        // positive before the second %; a raw 23.9 gives 59.9 % 24 - 12 = -0.1.
        double eqt = ((q / 15 - ra) % 24 + 36) % 24 - 12;
        return new double[]{Math.toDegrees(Math.asin(Math.sin(e) * Math.sin(l))), eqt};
    }

    static double midday(double jd, double time) {
        // Solar noon in local solar hours: 12 minus the equation of time at the sampled hour.
        return 12 - sunPosition(jd + time / 24)[1];
    }

    /**
     * The hour at which the sun stands the given angle below the horizon, before noon (direction
     * -1) or after it (1).
     */
    static double sunAngleTime(double jd, double time, double angle, double latitude, int direction) {
        double decl = Math.toRadians(sunPosition(jd + time / 24)[0]);
        double lat = Math.toRadians(latitude);
        // Cosine of the hour angle at which the sun stands at -angle altitude; outside [-1, 1] the
        // sun never gets there, acos gives NaN and the NaN is returned.
        double cosH = (-Math.sin(Math.toRadians(angle)) - Math.sin(decl) * Math.sin(lat)) / (Math.cos(decl) * Math.cos(lat));
        // Degrees / 15 gives hours from noon; cosH 0 gives 90 / 15 = 6 hours.
        return midday(jd, time) + direction * Math.toDegrees(Math.acos(cosH)) / 15;
    }

    /**
     * The sun's altitude when a shadow is its object's length plus the noon shadow.
     */
    static double asrAltitude(double jd, double time, double latitude) {
        double decl = sunPosition(jd + time / 24)[0];
        // cot(altitude) = 1 + tan(|latitude - declination|); when latitude equals declination the
        // noon shadow is zero and the altitude is atan(1) = 45 degrees.
        return Math.toDegrees(Math.atan(1 / (1 + Math.tan(Math.toRadians(Math.abs(latitude - decl))))));
    }

    static String format(double time) {
        // Rounded to whole minutes and wrapped into one day: -0.25 hours gives -15 + 1440 = 1425
        // minutes, 11:45 pm; times past 24 wrap the same way.
        long minutes = ((Math.round(time * 60) % 1440) + 1440) % 1440;
        int hour = (int) (minutes / 60);
        int minute = (int) (minutes % 60);
        // (hour + 11) % 12 + 1 maps 0 to 12 and 13 to 1, so 0:05 reads 12:05 am and 12:30 reads
        // 12:30 pm; minutes are zero padded.
        return ((hour + 11) % 12 + 1) + ":" + (minute < 10 ? "0" : "") + minute + (hour < 12 ? " am" : " pm");
    }
}
