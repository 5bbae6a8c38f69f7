package stream.truthpower.cantmisstest;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric: launches MainActivity, prints the texts it shows and writes
 * its screen to target/screen.png. With -Dlink=CODE it then links the phone as the user "Ann"
 * through the page's form and prints the page again. Not a test; run it with -Dtest=StartApp
 * (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View screen = main.getWindow().getDecorView();
        System.out.println("---- main page ----\n" + AppHarness.texts(screen) + "-------------------");
        String code = System.getProperty("link");
        if (code != null) {
            AppHarness.type(screen, List.of(code, "Ann").iterator());
            AppHarness.click(screen, "Link");
            AppHarness.await(() -> Family.linked(main) || ShadowToast.getTextOfLatestToast() != null);
            System.out.println("---- after Link ----\n" + AppHarness.texts(screen)
                    + (Family.linked(main) ? "" : "Toast: " + ShadowToast.getTextOfLatestToast() + "\n")
                    + "-------------------");
        }
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
