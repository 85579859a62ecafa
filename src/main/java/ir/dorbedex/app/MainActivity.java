package ir.dorbedex.app;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AppChannelHandler;
import unnamed.ChannelHandler;
import unnamed.EventListener;
import unnamed.HostActivity;
import unnamed.MethodResult;
import unnamed.ValuePair;
import unnamed.VpnState;

/**
 * Hosts the UI engine: makes the four method channels (storage and device, share, VPN, haptics),
 * hands VpnState's events to the UI's listener and answers the results parked for the VPN consent
 * screen (request 4101) and the notification permission prompt (request 4102).
 */
public final class MainActivity extends HostActivity {

    public static final String[] CHANNELS = {"fz/storage", "fz/share", "fz/vpn", "fz/haptics"};
    public static final int REQUEST_VPN = 4101;
    public static final int REQUEST_NOTIFY = 4102;

    /** Runs the probe, ping and register tasks off the main thread. */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /** Channel name to its handler; the UI engine delivers each call to the handler of its channel. */
    public final Map<String, ChannelHandler> channels = new LinkedHashMap<>();
    public MethodResult vpnPermResult;
    public MethodResult notifyPermResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (int kind = 0; kind < CHANNELS.length; kind++) {
            channels.put(CHANNELS[kind], new AppChannelHandler(this, kind));
        }
    }

    /** The UI starts listening for events; null stops it. */
    public void listen(EventListener listener) {
        VpnState.listener = listener;
    }

    @Override
    protected void onDestroy() {
        VpnState.listener = null;
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN && vpnPermResult != null) {
            MethodResult result = vpnPermResult;
            vpnPermResult = null;
            result.success(resultCode == RESULT_OK);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_NOTIFY && notifyPermResult != null) {
            MethodResult result = notifyPermResult;
            notifyPermResult = null;
            result.success(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    public boolean notificationsEnabled() {
        return getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /** Plays one HapticFeedbackConstants effect on the window's view. */
    public void performHaptic(int feedbackConstant) {
        getWindow().getDecorView().performHapticFeedback(feedbackConstant);
    }

    /**
     * Plays the primitives (id and scale each) as one vibration composition, or the fallback
     * feedback constant where the vibrator lacks one of them.
     */
    public void playHapticComposition(int fallback, ValuePair[] primitives) {
        Vibrator vibrator = getSystemService(Vibrator.class);
        int[] ids = new int[primitives.length];
        for (int i = 0; i < ids.length; i++) ids[i] = (Integer) primitives[i].first;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || vibrator == null || !vibrator.areAllPrimitivesSupported(ids)) {
            performHaptic(fallback);
            return;
        }
        VibrationEffect.Composition composition = VibrationEffect.startComposition();
        for (ValuePair primitive : primitives) {
            composition.addPrimitive((Integer) primitive.first, (Float) primitive.second);
        }
        vibrator.vibrate(composition.compose());
    }
}
