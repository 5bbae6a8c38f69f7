package stream.truthpower.cantmisstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The test ring from the main page, and each way a ring stops. */
@RunWith(RobolectricTestRunner.class)
public class TestRingTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before public void codec() {
        // Stands for the phone's codec: any data source plays, an hour long, so the loop never
        // comes round within a test.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    }

    @After public void reset() {
        RingService.ringing = false;
        RingService.alertId = null;
        RingService.herName = null;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The texts of a view tree, one a line. */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    /** Clicks the button with just this label. */
    static void click(View root, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !((TextView) v).getText().toString().equals(label));
        assertFalse("no button " + label + " in\n" + texts(root), found.isEmpty());
        found.get(0).performClick();
        idle();
    }

    /** Starts RingService as the system would for the next start that the app asked for. */
    ServiceController<RingService> startedRing() {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RingService.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildService(RingService.class, start).create().startCommand(0, 1);
    }

    @Test public void testRingFromTheMainPageRingsAndStopsOnTheAnswer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.getWindow().getDecorView(), "Test ring in 1 minute");

        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        idle();
        assertTrue(TestLog.get(app), TestLog.get(app).contains("RING DUE (test). On time. Phone: "));

        startedRing();
        assertTrue(RingService.ringing);
        assertTrue(TestLog.get(app), TestLog.get(app).contains("ALARM STARTED. Siren playing."));

        Intent page = shadowOf(app).getNextStartedActivity();
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, page).setup().get();
        String shown = texts(alarm.getWindow().getDecorView());
        assertTrue(shown, shown.contains("TEST ALARM\nCan you hear the siren?"));

        click(alarm.getWindow().getDecorView(), "I can hear it. Stop.");
        assertTrue(alarm.isFinishing());
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(RingService.STOP, stop.getAction());
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Robolectric.buildService(RingService.class, stop).create().startCommand(0, 2);
        assertFalse(RingService.ringing);
        assertTrue(TestLog.get(app).substring(10).startsWith("YOU SAID: I HEARD IT."));
    }

    @Test public void notificationStopEndsTheRingOnceAndClosesThePage() throws Exception {
        ServiceController<RingService> ring = Robolectric.buildService(RingService.class,
                new Intent(app, RingService.class).setAction(RingService.START)).create().startCommand(0, 1);
        AlarmActivity page = Robolectric.buildActivity(AlarmActivity.class).setup().get();

        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Stop", shown.actions[0].title.toString());
        shown.actions[0].actionIntent.send();
        Intent stop = shadowOf(app).getNextStartedService();
        ring.withIntent(stop).startCommand(0, 2);
        ring.withIntent(stop).startCommand(0, 3);
        assertFalse(RingService.ringing);
        String log = TestLog.get(app);
        assertEquals(log, log.indexOf("Stopped from the notification."), log.lastIndexOf("Stopped from the notification."));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(page.isFinishing());
    }

    @Test public void ringStopsByItselfAfterTwoMinutesOrWhenDestroyed() {
        ServiceController<RingService> ring = Robolectric.buildService(RingService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(RingService.ringing);
        ring.destroy();
        String log = TestLog.get(app);
        assertTrue(log, log.contains("Stopped automatically after 2 minutes. Nobody pressed Stop."));
        assertFalse(log, log.contains("The phone closed the alarm"));

        Robolectric.buildService(RingService.class).create().startCommand(0, 1).destroy();
        assertFalse(RingService.ringing);
        assertTrue(TestLog.get(app).contains("The phone closed the alarm before anybody pressed Stop."));
    }
}
