package stream.truthpower.cantmisstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stream.truthpower.cantmisstest.TestRingTest.click;
import static stream.truthpower.cantmisstest.TestRingTest.idle;
import static stream.truthpower.cantmisstest.TestRingTest.texts;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Linking the phone to a family from the main page, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FamilyLinkTest {
    final Application app = RuntimeEnvironment.getApplication();
    Backend backend;

    @Before public void startBackend() throws Exception {
        backend = new Backend(URI.create(Family.SITE).getPort(), "Gran", "482913");
    }

    @After public void stopBackend() { backend.stop(); }

    /** Waits for the app's backend thread, running what it posts to the page. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) { Thread.sleep(25); idle(); }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Types these values into the page's text fields, in order. */
    static void type(View v, Iterator<String> values) {
        if (v instanceof EditText) ((EditText) v).setText(values.next());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            type(((ViewGroup) v).getChildAt(i), values);
        }
    }

    /** Links this phone as the user would, through the main page. */
    static View link(String code, String name) throws InterruptedException {
        View page = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        type(page, List.of(code, name).iterator());
        click(page, "Link");
        return page;
    }

    @Test public void goodCodeLinksThePhoneAndUnlinkClearsIt() throws Exception {
        View page = link("482913", "Ann");
        await(() -> Family.linked(app));
        assertEquals("Gran", Family.her(app));
        assertEquals("Ann", Family.name(app));
        assertEquals("Ann", backend.phones.get(Family.auth(app)));
        String shown = texts(page);
        assertTrue(shown, shown.contains("Alarms for Gran ring on this phone.\nYou: Ann\nUnlink"));

        click(page, "Unlink");
        assertFalse(Family.linked(app));
        assertTrue(texts(page).contains("Link this phone to the family"));
    }

    @Test public void emptyOrUnknownCodeShowsTheBackendsErrorAndStaysUnlinked() throws Exception {
        link("", "Ann");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Type the link code from the family page.", ShadowToast.getTextOfLatestToast());
        link("111111", "Ann");
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("That link code is not known.", ShadowToast.getTextOfLatestToast());
        assertFalse(Family.linked(app));
    }

    @Test public void postWithoutAServerSaysNoConnection() throws Exception {
        backend.stop();
        JSONObject reply = Family.post(app, "/api/link", new JSONObject().put("code", "482913"));
        assertFalse(reply.optBoolean("ok"));
        assertEquals("No connection. Is the internet on?", reply.optString("error"));
    }
}
