package stream.truthpower.cantmisstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the tests share: the backend stand-in at Family.SITE, the phone's codec, page helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    final Application app = RuntimeEnvironment.getApplication();
    Backend backend;

    @Before public void start() throws Exception {
        backend = new Backend(URI.create(Family.SITE).getPort(), "Gran", "482913");
        // Stands for the phone's codec: any data source plays, an hour long, so the loop never
        // comes round within a test.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    }

    @After public void reset() {
        backend.stop();
        RingService.ringing = false;
        RingService.alertId = null;
        RingService.herName = null;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits for the app's backend thread, running what it posts to the main thread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) { Thread.sleep(25); idle(); }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The texts of a view tree, one a line. */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder out = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    /** Types these values into the page's text fields, in order. */
    static void type(View v, Iterator<String> values) {
        if (v instanceof EditText) ((EditText) v).setText(values.next());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            type(((ViewGroup) v).getChildAt(i), values);
        }
    }

    /** Clicks the button with just this label. */
    static void click(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !((TextView) v).getText().toString().equals(label));
        assertFalse("no button " + label + " in\n" + texts(root), found.isEmpty());
        found.get(0).performClick();
        idle();
    }

    static View page(Class<? extends android.app.Activity> page, Intent start) {
        return Robolectric.buildActivity(page, start).setup().get().getWindow().getDecorView();
    }

    /** Links this phone as the user would, through the main page. */
    static View link(String code, String name) {
        View page = page(MainActivity.class, null);
        type(page, List.of(code, name).iterator());
        click(page, "Link");
        return page;
    }

    /** Starts RingService as the system would for the next start that the app asked for. */
    ServiceController<RingService> startedRing() {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RingService.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildService(RingService.class, start).create().startCommand(0, 1);
    }

    /** Runs the stop that the app sent to RingService. */
    void startedRingStop() {
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(RingService.STOP, stop.getAction());
        Robolectric.buildService(RingService.class, stop).create().startCommand(0, 2);
        assertFalse(RingService.ringing);
    }
}
