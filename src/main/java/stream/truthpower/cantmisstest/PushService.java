package stream.truthpower.cantmisstest;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Push messages on the family's topic: a real alarm ("alarm": alert, her), an alarm received on
 * another family phone ("received": alert), and a sign-in code ("code": code, from).
 */
public class PushService extends FirebaseMessagingService {
    @Override public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String type = data.get("type");
        String alert = data.get("alert");
        if ("alarm".equals(type)) {
            // An alert already received does not ring again.
            if (Family.prefs(this).getBoolean("done_" + alert, false)) return;
            try {
                startForegroundService(new Intent(this, RingService.class).setAction(RingService.START)
                        .putExtra(RingService.ALERT, alert).putExtra(RingService.HER, data.get("her")));
            } catch (Exception e) {
                TestLog.add(this, "FAILED: the phone refused to start the alarm ("
                        + e.getClass().getSimpleName() + ").");
            }
        } else if ("received".equals(type)) {
            Family.prefs(this).edit().putBoolean("done_" + alert, true).apply();
            if (RingService.ringing && alert != null && alert.equals(RingService.alertId)) {
                startService(new Intent(this, RingService.class).setAction(RingService.STOP)
                        .putExtra("why", "Another family phone pressed Received (alert " + alert + ")."));
            }
        } else if ("code".equals(type)) {
            CodeActivity.save(this, data.get("code"), data.get("from"), System.currentTimeMillis());
        }
    }
}
