/*
 * Runs an alarm as a foreground service. A start intent records which alert and person it is for.
 * It then posts an alarm notification with a full-screen intent and a Stop action, raises the
 * alarm stream to its maximum, loops the siren, vibrates, opens AlarmActivity and schedules an
 * automatic stop. A STOP intent, the two-minute timer and destruction while ringing all lead into
 * stopRing, which undoes each step and puts the earlier volume back. A second start while ringing
 * posts the notification again but keeps the current alert and does not restart the sound.
 */
package stream.truthpower.cantmisstest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Rings the alert whether or not the app is open. The siren plays at full alarm volume,
 * looping until somebody presses Stop or two minutes pass.
 */
public class RingService extends Service {

    /**
     * Action that onStartCommand treats as a stop request; any other action, or none, starts the
     * ring or refreshes the notification.
     */
    static final String STOP = "STOP";
    static final String START = "START";
    /**
     * Extra keys for the alert id and the person's name, read only when a start arrives while
     * idle.
     */
    static final String ALERT = "alert";
    static final String HER = "her";

    private static final String CHANNEL = "cantmiss_alarm";
    private static final int NOTE_ID = 7;
    /**
     * 2 × 60 × 1000 = 120000 ms, used as the auto-stop delay and, with 30 s added, as the wake
     * lock timeout.
     */
    private static final long AUTO_STOP_MS = 2 * 60 * 1000L;

    /**
     * True from ring() until stopRing(); it blocks a second ring() and decides whether a stop gets
     * logged.
     */
    static volatile boolean ringing = false;
    /** The alert currently ringing, or null for a test alarm. */
    static volatile String alertId = null;
    /** The name of the person the alarm is for. */
    static volatile String herName = null;

    private MediaPlayer player;
    private Vibrator vibrator;
    private PowerManager.WakeLock wakeLock;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable autoStop = () -> stopRing("Stopped automatically after 2 minutes. Nobody pressed Stop.");
    /**
     * Alarm volume saved before raising it; -1 means there is nothing to restore, so stopRing
     * resets the stream only after ring() has saved a value.
     */
    private int volumeBefore = -1;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent in, int flags, int startId) {
        // The notification's Stop button sends no "why" extra, so a missing reason is logged as a
        // stop from the notification.
        if (in != null && STOP.equals(in.getAction())) {
            String why = in.getStringExtra("why");
            stopRing(why == null ? "Stopped from the notification." : why);
            return START_NOT_STICKY;
        }
        // Alert details are replaced only when idle, so a repeat start during ringing cannot
        // switch the alert that the notification names.
        if (!ringing) {
            // A null intent leaves both fields null, which the notification shows as a test alarm.
            alertId = in == null ? null : in.getStringExtra(ALERT);
            herName = in == null ? null : in.getStringExtra(HER);
        }
        // Runs on every start, even while ringing, so the notification is posted again with the
        // current title.
        goForeground();
        if (!ringing) ring();
        return START_NOT_STICKY;
    }

    private void goForeground() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Alarm", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("The alarm");
        // Channel sound and vibration are off because ring() drives the speaker and vibrator
        // itself.
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.setBypassDnd(true);
        nm.createNotificationChannel(ch);

        // Request codes 10 and 11 keep the open and stop PendingIntents distinct;
        // FLAG_UPDATE_CURRENT refreshes them on each start.
        PendingIntent open = PendingIntent.getActivity(this, 10,
                new Intent(this, AlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 11,
                new Intent(this, RingService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // With an alert id the title names the person in upper case, or "HER" if no name came;
        // without one it shows the test wording.
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(alertId != null
                        ? "A HELPER HAS RUNG FOR " + (herName == null ? "HER" : herName.toUpperCase())
                        : "TEST ALARM")
                .setContentText(alertId != null
                        ? "Tap to open, then press Received."
                        : "Tap to open, then press Stop.")
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .addAction(new Notification.Action.Builder(null, "Stop", stop).build())
                .build();

        // Uses the media playback type from API 29 on; if the system refuses, the failure is only
        // logged and the ring still goes ahead.
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTE_ID, n);
            }
        } catch (Exception e) {
            TestLog.add(this, "PROBLEM: the phone would not keep the alarm running ("
                    + e.getClass().getSimpleName() + ").");
        }
    }

    private void ring() {
        ringing = true;

        wakeLock = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cantmiss:ring");
        // 120000 + 30000 = 150000 ms, so the lock lasts past the auto-stop and still expires if
        // stopRing never runs.
        wakeLock.acquire(AUTO_STOP_MS + 30_000L);

        // Alarm stream to full.
        AudioManager am = getSystemService(AudioManager.class);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // Saved before raising so that stopRing can put it back.
        volumeBefore = am.getStreamVolume(AudioManager.STREAM_ALARM);
        String volumeNote;
        try {
            am.setStreamVolume(AudioManager.STREAM_ALARM, max, 0);
            // Reads the volume again so the log shows what took effect, e.g. "Alarm volume was 3
            // of 7, now 7 of 7."
            volumeNote = "Alarm volume was " + volumeBefore + " of " + max
                    + ", now " + am.getStreamVolume(AudioManager.STREAM_ALARM) + " of " + max + ".";
        } catch (Exception e) {
            volumeNote = "The phone would NOT let the app raise the alarm volume (still "
                    + volumeBefore + " of " + max + ").";
        }

        String soundNote;
        try {
            // The raw resource is played through its descriptor's offset and length; the
            // descriptor is closed once the player has taken the data source.
            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.siren);
            player = new MediaPlayer();
            // Alarm usage sends the siren to the alarm stream that was just raised.
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.setLooping(true);
            player.prepare();
            player.start();
            soundNote = player.isPlaying() ? "Siren playing." : "Siren did NOT start.";
        } catch (Exception e) {
            soundNote = "Siren FAILED to play (" + e.getClass().getSimpleName() + ").";
        }

        try {
            vibrator = getSystemService(Vibrator.class);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Waveform: 0 ms delay, 800 ms on, 400 ms off, repeating from index 0 until
                // cancelled.
                vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 800, 400}, 0),
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            }
        } catch (Exception ignored) {}

        TestLog.add(this, "ALARM STARTED. " + soundNote + " " + volumeNote);

        try {
            startActivity(new Intent(this, AlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {}

        // Scheduled last; stopRing removes it, so it fires only if nobody stops the ring first.
        handler.postDelayed(autoStop, AUTO_STOP_MS);
    }

    private void stopRing(String why) {
        // Cancelled first so the timer cannot trigger a second stop.
        handler.removeCallbacks(autoStop);
        // Keeping the old flag means a stop when nothing was ringing, such as a repeated Stop
        // press, is not logged.
        boolean was = ringing;
        ringing = false;
        alertId = null;
        herName = null;
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            player.release();
            player = null;
        }
        if (vibrator != null) {
            try { vibrator.cancel(); } catch (Exception ignored) {}
        }
        if (volumeBefore >= 0) {
            try { getSystemService(AudioManager.class)
                    .setStreamVolume(AudioManager.STREAM_ALARM, volumeBefore, 0); } catch (Exception ignored) {}
            volumeBefore = -1;
        }
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (was) TestLog.add(this, why);
        // Drops the notification and ends the service; onDestroy then sees ringing already false
        // and does nothing more.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Catches the service ending by any path other than stopRing, so the volume, vibration and
        // wake lock are still undone.
        if (ringing) stopRing("The phone closed the alarm before anybody pressed Stop.");
        super.onDestroy();
    }
}
