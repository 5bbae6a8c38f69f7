package stream.truthpower.cantmisstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import org.junit.Test;

/** The main page's log and the sign-in code page. */
public class PagesTest extends AppHarness {

    @Test public void logShowsNewestFirstAndClears() {
        TestLog.add(app, "first");
        TestLog.add(app, "second");
        View page = page(MainActivity.class, null);
        String shown = texts(page);
        assertTrue(shown, shown.indexOf("second") < shown.indexOf("first"));

        click(page, "Clear the log");
        assertEquals("", TestLog.get(app));
        assertFalse(texts(page).contains("first"));
    }

    @Test public void codePageShowsAFreshCodeAndCopiesIt() {
        CodeActivity.save(app, "123456789", "Mum's tag", System.currentTimeMillis());
        View page = page(CodeActivity.class, null);
        String shown = texts(page);
        assertTrue(shown, shown.contains("Sign-in code from\nMum's tag\n123 456 789\nArrived "));

        click(page, "Copy the code");
        assertEquals("123456789", app.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void codeOlderThanADayIsDeletedAndNotShown() {
        CodeActivity.save(app, "123456", "Mum's tag", System.currentTimeMillis() - CodeActivity.KEEP_MS);
        String shown = texts(page(CodeActivity.class, null));
        assertTrue(shown, shown.contains("No code in the last 24 hours"));
        assertFalse(shown, shown.contains("123"));
        assertEquals(0, app.getSharedPreferences("code", Context.MODE_PRIVATE).getAll().size());
    }
}
