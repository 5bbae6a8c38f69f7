/*
 * Keeps the single most recent sign-in code in the "code" preferences file, together with its
 * sender and arrival time. Saving a new code overwrites the old one. On opening, the page shows
 * the code only if it arrived less than 24 hours ago. Otherwise it wipes the stored values and
 * says there is no code. The code is shown in spaced groups for reading, but the copy button puts
 * the unspaced code on the clipboard.
 */
package stream.truthpower.cantmisstest;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the most recent sign-in code kept on this phone, for up to 24 hours.
 */
public class CodeActivity extends Activity {

    /** How long a code stays on the phone. */
    static final long KEEP_MS = 24L * 60 * 60 * 1000;

    /** Stores a code with its sender and arrival time. */
    static void save(Context context, String code, String from, long at) {
        // commit() writes synchronously, so the code is on disk before save returns.
        context.getSharedPreferences("code", MODE_PRIVATE).edit()
                .putString("code", code).putString("sender", from).putLong("at", at).commit();
    }

    /** Splits a code of six or more digits into groups of three, counted from the end. */
    static String spaced(String code) {
        // Anything that is not all digits, or has fewer than six digits, is returned unchanged.
        if (!code.matches("\\d{6,}")) return code;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            // A space goes before each position where the number of characters left is a multiple
            // of three. For example, "1234567" gives spaces at i=1 and i=4, which makes "1 234
            // 567".
            if (i > 0 && (code.length() - i) % 3 == 0) out.append(' ');
            out.append(code.charAt(i));
        }
        return out.toString();
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        SharedPreferences stored = getSharedPreferences("code", MODE_PRIVATE);
        long at = stored.getLong("at", 0);
        // A time of 0 means nothing was stored. A time later than now gives a negative age, so it
        // also counts as fresh.
        boolean fresh = at > 0 && System.currentTimeMillis() - at < KEEP_MS;
        // Delete a code that has aged out.
        if (!fresh) stored.edit().clear().commit();

        // When the code is stale, both values stay empty, and the rows that would use them are not
        // added.
        String card = fresh ? stored.getString("code", "") : "";
        String from = fresh ? stored.getString("sender", "") : "";

        int red = Color.parseColor("#7A161C");
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setBackgroundColor(red);
        // 24 dp in pixels. The top padding is three times that.
        int pad = Math.round(getResources().getDisplayMetrics().density * 24);
        col.setPadding(pad, pad * 3, pad, pad);

        col.addView(line(fresh ? "Sign-in code from" : "No code in the last 24 hours", 18, false));
        if (fresh) {
            col.addView(line(from, 22, true));
            TextView code = line(spaced(card), 46, true);
            code.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            code.setPadding(0, pad, 0, pad);
            col.addView(code);
            // Shows only the time of day, in the phone's default time zone, with no date.
            col.addView(line("Arrived " + new SimpleDateFormat("HH:mm:ss", Locale.UK)
                    .format(new Date(at)) + ". Deleted from this phone after 24 hours.", 16, false));
            Button copy = button("Copy the code", true);
            // Copies card, the unspaced stored code, not the grouped text on screen.
            copy.setOnClickListener(b -> {
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("Sign-in code", card));
                Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show();
            });
            col.addView(copy);
        }

        Button close = button("Close", false);
        close.setOnClickListener(b -> finish());
        col.addView(close);
        setContentView(col);
    }

    private TextView line(String text, int sizeSp, boolean bold) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(sizeSp);
        t.setTextColor(Color.WHITE);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private Button button(String label, boolean solid) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(19);
        b.setTextColor(solid ? Color.parseColor("#7A161C") : Color.WHITE);
        GradientDrawable look = new GradientDrawable();
        // The corner radius and stroke here are raw pixels, not scaled by density, unlike the
        // margin below.
        look.setCornerRadius(18);
        look.setColor(solid ? Color.WHITE : Color.TRANSPARENT);
        look.setStroke(3, Color.WHITE);
        b.setBackground(look);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Math.round(getResources().getDisplayMetrics().density * 14);
        b.setLayoutParams(lp);
        return b;
    }
}
