/*
 * Runs when a scheduled ring comes due. It logs how late the broadcast arrived and the phone's
 * state, then asks RingService to START in the foreground.
 */
package stream.truthpower.cantmisstest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // "at" is the planned ring time in epoch milliseconds. If it is missing, the value is 0
        // and no lateness is computed.
        long due = intent.getLongExtra("at", 0);
        // Whole seconds late, truncated. For example, due 10000 and now 15500 gives 5, which logs
        // "5 seconds LATE". Any value of 3 or less, including an early arrival, counts as on time.
        long late = due == 0 ? 0 : (System.currentTimeMillis() - due) / 1000;
        TestLog.add(context, "RING DUE (" + intent.getStringExtra("label") + "). "
                + (late <= 3 ? "On time." : late + " seconds LATE.")
                + " " + TestLog.state(context));
        // The failure is logged with the exception's class name, so the cause shows in the test
        // log.
        try {
            context.startForegroundService(new Intent(context, RingService.class).setAction("START"));
        } catch (Exception e) {
            TestLog.add(context, "FAILED: the phone refused to start the alarm ("
                    + e.getClass().getSimpleName() + ").");
        }
    }
}
