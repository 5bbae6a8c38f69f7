/*
 * Keeps a short text log in private SharedPreferences and reports the phone's sound settings as
 * text. add puts a time-stamped entry at the front of the stored string, while get and clear read
 * and remove it. state joins the ringer mode, Do Not Disturb, alarm volume, screen and idle status
 * into one sentence.
 */
package stream.truthpower.cantmisstest;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.PowerManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** A timestamped record kept on the phone, newest first. */
final class TestLog {
    private TestLog() {}

    static void add(Context c, String line) {
        SharedPreferences p = c.getSharedPreferences("log", Context.MODE_PRIVATE);
        // Time only, with no date, e.g. "14:05:09".
        String stamp = new SimpleDateFormat("HH:mm:ss", Locale.UK).format(new Date());
        // The newest entry goes in front, followed by a blank line and the older text.
        String kept = stamp + "  " + line + "\n\n" + p.getString("t", "");
        // Capping at 8000 characters trims the oldest text at the end and may cut an entry partway
        // through.
        if (kept.length() > 8000) kept = kept.substring(0, 8000);
        // commit writes synchronously, so the entry is stored before add returns.
        p.edit().putString("t", kept).commit();
    }

    static String get(Context c) {
        return c.getSharedPreferences("log", Context.MODE_PRIVATE).getString("t", "");
    }

    static void clear(Context c) {
        c.getSharedPreferences("log", Context.MODE_PRIVATE).edit().remove("t").commit();
    }

    /** The phone's own ringer setting. */
    static String soundMode(Context c) {
        AudioManager am = c.getSystemService(AudioManager.class);
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT: return "SILENT";
            case AudioManager.RINGER_MODE_VIBRATE: return "VIBRATE";
            // Normal mode and any other value count as sound on.
            default: return "SOUND ON";
        }
    }

    static String doNotDisturb(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        switch (nm.getCurrentInterruptionFilter()) {
            case NotificationManager.INTERRUPTION_FILTER_ALL: return "off";
            case NotificationManager.INTERRUPTION_FILTER_PRIORITY: return "on (priority only)";
            case NotificationManager.INTERRUPTION_FILTER_ALARMS: return "on (alarms only)";
            case NotificationManager.INTERRUPTION_FILTER_NONE: return "on (total silence)";
            // Any filter value not listed above is reported as unknown.
            default: return "unknown";
        }
    }

    /** The alarm stream, which the siren plays on. Not the ringer. */
    static String alarmVolume(Context c) {
        AudioManager am = c.getSystemService(AudioManager.class);
        return am.getStreamVolume(AudioManager.STREAM_ALARM) + " of "
                + am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    }

    static String state(Context c) {
        PowerManager pm = c.getSystemService(PowerManager.class);
        return "Phone: " + soundMode(c)
                + ". Do Not Disturb " + doNotDisturb(c)
                + ". Alarm volume " + alarmVolume(c)
                + ". Screen " + (pm.isInteractive() ? "on" : "off")
                + ". Asleep: " + (pm.isDeviceIdleMode() ? "yes" : "no") + ".";
    }
}
