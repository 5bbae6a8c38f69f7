package stream.truthpower.cantmisstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The test ring from the main page, and each way a ring stops. */
public class TestRingTest extends AppHarness {

    @Test public void testRingFromTheMainPageRingsAndStopsOnTheAnswer() {
        click(page(MainActivity.class, null), "Test ring in 1 minute");

        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        idle();
        assertTrue(TestLog.get(app), TestLog.get(app).contains("RING DUE (test). On time. Phone: "));

        startedRing();
        assertTrue(RingService.ringing);
        assertTrue(TestLog.get(app), TestLog.get(app).contains("ALARM STARTED. Siren playing."));

        Activity alarm = Robolectric.buildActivity(AlarmActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        View page = alarm.getWindow().getDecorView();
        assertTrue(texts(page), texts(page).contains("TEST ALARM\nCan you hear the siren?"));

        click(page, "I can hear it. Stop.");
        assertTrue(alarm.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        startedRingStop();
        assertTrue(TestLog.get(app).substring(10).startsWith("YOU SAID: I HEARD IT."));
    }

    @Test public void notificationStopEndsTheRingOnceAndClosesThePage() throws Exception {
        ServiceController<RingService> ring = Robolectric.buildService(RingService.class,
                new Intent(app, RingService.class).setAction(RingService.START)).create().startCommand(0, 1);
        Activity page = Robolectric.buildActivity(AlarmActivity.class).setup().get();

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
