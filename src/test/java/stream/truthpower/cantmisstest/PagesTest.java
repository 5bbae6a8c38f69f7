package stream.truthpower.cantmisstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stream.truthpower.cantmisstest.TestRingTest.click;
import static stream.truthpower.cantmisstest.TestRingTest.texts;

import android.app.Application;
import android.content.ClipboardManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main page's log and the sign-in code page. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test public void logShowsNewestFirstAndClears() {
        TestLog.add(app, "first");
        TestLog.add(app, "second");
        View page = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        String shown = texts(page);
        assertTrue(shown, shown.indexOf("second") < shown.indexOf("first"));

        click(page, "Clear the log");
        assertEquals("", TestLog.get(app));
        assertFalse(texts(page).contains("first"));
    }

    @Test public void codePageShowsAFreshCodeAndCopiesIt() {
        CodeActivity.save(app, "123456789", "Mum's tag", System.currentTimeMillis());
        View page = Robolectric.buildActivity(CodeActivity.class).setup().get().getWindow().getDecorView();
        String shown = texts(page);
        assertTrue(shown, shown.contains("Sign-in code from\nMum's tag\n123 456 789\nArrived "));

        click(page, "Copy the code");
        assertEquals("123456789", app.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void codeOlderThanADayIsDeletedAndNotShown() {
        CodeActivity.save(app, "123456", "Mum's tag", System.currentTimeMillis() - CodeActivity.KEEP_MS);
        String shown = texts(Robolectric.buildActivity(CodeActivity.class).setup().get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("No code in the last 24 hours"));
        assertFalse(shown, shown.contains("123"));
        assertEquals(0, app.getSharedPreferences("code", 0).getAll().size());
    }
}
