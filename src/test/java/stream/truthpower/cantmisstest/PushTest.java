package stream.truthpower.cantmisstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Push messages, delivered to PushService as the push service would, and Received. */
public class PushTest extends AppHarness {

    /** Delivers a push message of these keys and values. */
    void push(String... data) {
        Bundle b = new Bundle();
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(new RemoteMessage(b));
    }

    /** A real alarm rung by a helper: its page. */
    Activity alarm(String alert) {
        push("type", "alarm", "alert", alert, "her", "Gran");
        startedRing();
        assertEquals(alert, RingService.alertId);
        return Robolectric.buildActivity(AlarmActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test public void realAlarmRingsAndReceivedStopsItTellsTheBackendAndOpensTheFamilyPage() throws Exception {
        link("482913", "Ann");
        await(() -> Family.linked(app));
        View page = alarm("42").getWindow().getDecorView();
        assertTrue(texts(page), texts(page).contains("A HELPER HAS RUNG FOR GRAN"));

        click(page, "Call 999");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:999", dial.getDataString());

        click(page, "Received, stop ringing");
        assertTrue(Family.prefs(app).getBoolean("done_42", false));
        startedRingStop();
        await(() -> TestLog.get(app).contains("Received sent: "));
        assertEquals("Ann", backend.received.get(42));
        Intent site = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Family.SITE + "/family#p=" + Family.auth(app), site.getDataString());
    }

    @Test public void doneAlertDoesNotRingAndReceivedElsewhereStopsTheRing() {
        Family.prefs(app).edit().putBoolean("done_7", true).commit();
        push("type", "alarm", "alert", "7", "her", "Gran");
        assertNull(shadowOf(app).getNextStartedService());

        Activity page = alarm("8");
        push("type", "received", "alert", "8");
        startedRingStop();
        assertTrue(TestLog.get(app).contains("Another family phone pressed Received (alert 8)."));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(page.isFinishing());
    }

    @Test public void codeMessageShowsOnTheCodePage() {
        push("type", "code", "code", "654321", "from", "Gran's tag");
        String shown = texts(page(CodeActivity.class, null));
        assertTrue(shown, shown.contains("Gran's tag\n654 321"));
    }

    @Test public void receivedRefusedByTheBackendIsLogged() throws Exception {
        Family.save(app, "not-issued", "family-x", "Gran", "Ann");
        click(alarm("9").getWindow().getDecorView(), "Received, stop ringing");
        await(() -> TestLog.get(app).contains("Received NOT sent: This phone is not linked to the family."));
    }
}
