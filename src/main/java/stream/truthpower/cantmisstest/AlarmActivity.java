/*
 * Shows a full-screen alarm page that can appear over the lock screen and turn the screen on, but
 * only while RingService reports that it is ringing. It reads RingService's static fields ringing,
 * alertId and herName. A non-null alertId selects the helper-alarm layout; otherwise the
 * test-alarm layout is used. Each stop button sends a STOP action with a "why" text to
 * RingService. While the page is resumed, a watcher polls ringing every 500 ms and closes the page
 * once the ringing has stopped by any other route.
 */
package stream.truthpower.cantmisstest;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class AlarmActivity extends Activity {
    /**
     * Used for both the page background and the text of solid buttons, so the two always match.
     */
    private static final int RED = Color.parseColor("#7A161C");
    /**
     * Bound to the main looper, so the watcher runs on the UI thread, where calling finish() is
     * allowed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 500 ms while ringing is true. It stops the first time it sees false,
     * so at most one pass runs after the ring ends.
     */
    private final Runnable watch = new Runnable() { public void run() {
        if (!RingService.ringing) finish();
        else handler.postDelayed(this, 500);
    }};

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // From API 27 these activity methods do the job. The window flags below cover older
        // releases that lack them.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // If the ring already stopped before the page was built, the page closes at once without
        // logging or drawing anything.
        if (!RingService.ringing) { finish(); return; }

        KeyguardManager km = getSystemService(KeyguardManager.class);
        // A missing KeyguardManager is logged as "unlocked".
        boolean locked = km != null && km.isKeyguardLocked();
        TestLog.add(this, "FULL-SCREEN ALARM PAGE SHOWN. Phone was " + (locked ? "locked." : "unlocked."));

        // dp scales by screen density. For example, at density 2.0, dp(24) gives 48 pixels.
        int pad = dp(24);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setBackgroundColor(RED);
        col.setPadding(pad, dp(64), pad, dp(40));

        col.addView(text("\uD83D\uDD14", 72, false));
        String alert = RingService.alertId;
        if (alert != null) {
            // A real alarm, rung by a helper.
            String her = RingService.herName == null ? "HER" : RingService.herName.toUpperCase();
            col.addView(text("A HELPER HAS RUNG FOR " + her, 30, true));
            col.addView(text("Somebody helping her pressed the alarm on her tag's page.", 20, false));
            // A zero-height view with weight 1 takes all the spare height, which pushes the
            // buttons below it to the bottom of the page.
            col.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));
            col.addView(button("Received, stop ringing", true, v -> received(alert)));
            col.addView(text("Stops the alarm on every family phone, then shows what the helper has sent.", 16, false));
            col.addView(button("Call 999", false, v -> {
                // ACTION_DIAL only opens the dialer with the number filled in and places no call.
                // The exception is swallowed if no app handles the intent.
                try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:999"))); }
                catch (Exception ignored) {}
            }));
            setContentView(col);

        } else {
            // A test alarm.
            col.addView(text("TEST ALARM", 34, true));
            col.addView(text("Can you hear the siren?", 22, false));
            col.addView(text("Sound mode: " + TestLog.soundMode(this), 18, false));
            col.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));
            col.addView(button("I can hear it. Stop.", true, v -> stop("YOU SAID: I HEARD IT.")));
            col.addView(button("No sound. Stop.", false, v -> stop("YOU SAID: THERE WAS NO SOUND.")));
            setContentView(col);
        }
    }

    // Pressed on a real alarm: stops the ringing here, tells the backend, and opens the family page.
    private void received(String alert) {
        // Records, under a key built from the alert id, that this alert was acknowledged. apply()
        // writes it in the background.
        Family.prefs(this).edit()
                .putBoolean("done_" + alert, true).apply();
        // Silences this phone first, before the network call, so the alarm stops even with no
        // connection.
        startService(new Intent(this, RingService.class).setAction("STOP")
                .putExtra("why", "YOU PRESSED RECEIVED (alert " + alert + ")."));
        // The thread below holds only the application context, so it does not keep the finished
        // activity alive.
        Context app = getApplicationContext();
        new Thread(() -> {
            try {
                // Integer.parseInt throws if the id is not numeric. The catch below swallows that,
                // and Family.post itself returns a reply instead of throwing.
                JSONObject reply = Family.post(app, "/api/received",
                        new JSONObject().put("alert", Integer.parseInt(alert)));
                TestLog.add(app, reply.optBoolean("ok")
                        ? "Received sent: the other family phones stop ringing."
                        : "Received NOT sent: " + reply.optString("error"));
            } catch (Exception e) { /* the alarm is already silent on this phone */ }
        }).start();
        try {
            // Opens the family web page in a new task, with the encoded auth token in the URL
            // fragment. A failure to launch is ignored, and the page still finishes.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(Family.SITE + "/family#p=" + Uri.encode(Family.auth(this))))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {}
        finish();
    }

    /**
     * Polling runs only between onResume and onPause, so a hidden page does no work.
     */
    @Override protected void onResume() { super.onResume(); handler.post(watch); }
    @Override protected void onPause()  { super.onPause(); handler.removeCallbacks(watch); }

    /**
     * Used by both test-alarm buttons. The answer text becomes the "why" that RingService
     * receives.
     */
    private void stop(String answer) {
        startService(new Intent(this, RingService.class).setAction("STOP").putExtra("why", answer));
        // CLEAR_TOP brings an existing MainActivity forward and clears any activities above it.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private TextView text(String body, int size, boolean bold) {
        TextView t = new TextView(this);
        t.setText(body);
        t.setTextSize(size);
        t.setTextColor(Color.WHITE);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(6), 0, dp(6));
        return t;
    }

    /**
     * A solid button has a white fill and RED text. An outline button has a transparent fill, a 2
     * dp white border and white text. Both are full width and 72 dp tall, with a 14 dp gap above.
     */
    private Button button(String label, boolean solid, View.OnClickListener action) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(21);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(solid ? RED : Color.WHITE);
        GradientDrawable look = new GradientDrawable();
        look.setCornerRadius(dp(14));
        look.setColor(solid ? Color.WHITE : Color.TRANSPARENT);
        if (!solid) look.setStroke(dp(2), Color.WHITE);
        b.setBackground(look);
        b.setOnClickListener(action);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(72));
        p.topMargin = dp(14);
        b.setLayoutParams(p);
        return b;
    }
}
