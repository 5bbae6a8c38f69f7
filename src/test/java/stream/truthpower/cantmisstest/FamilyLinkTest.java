package stream.truthpower.cantmisstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Linking the phone to a family from the main page, against the backend stand-in. */
public class FamilyLinkTest extends AppHarness {

    @Test public void goodCodeLinksThePhoneAndUnlinkClearsIt() throws Exception {
        View page = link("482913", "Ann");
        await(() -> Family.linked(app));
        assertEquals("Gran", Family.her(app));
        assertEquals("Ann", Family.name(app));
        assertEquals("Ann", backend.phones.get(Family.auth(app)));
        String topic = Family.topic(app);
        assertTrue(FirebaseMessaging.getInstance().topics.contains(topic));
        String shown = texts(page);
        assertTrue(shown, shown.contains("Alarms for Gran ring on this phone.\nYou: Ann\nUnlink"));

        click(page, "Unlink");
        assertFalse(Family.linked(app));
        assertFalse(FirebaseMessaging.getInstance().topics.contains(topic));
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
