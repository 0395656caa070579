package com.cyrorio.bletpms;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part: a phone with Bluetooth LE, and a person tapping the screen. */
final class Host {
    private Host() {
    }

    /** Sets the phone up (BLE feature, adapter state, location permission) and starts the app. */
    static ActivityController<MainActivity> start(boolean ble, boolean adapterOn, boolean located) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(adapterOn);
        if (located) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        if (view(c.get()) != null) draw(view(c.get()));
        return c;
    }

    static ActivityController<MainActivity> start() {
        return start(true, true, true);
    }

    static RDraw view(MainActivity a) {
        return (RDraw) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Draws the view as the screen would, which also sets its design-to-pixel mapping. */
    static Bitmap draw(RDraw v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** The texts the view draws, in order. */
    static List<String> texts(RDraw v) {
        List<String> t = new ArrayList<>();
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String s, float x, float y, Paint p) {
                t.add(s);
            }
        });
        return t;
    }

    /** A finger down and up at design coordinates (2560x1440) on the view. */
    static void tap(MainActivity a, int x, int y) {
        RDraw v = view(a);
        float px = x * v.getWidth() / 2560f, py = y * v.getHeight() / 1440f;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        ShadowLooper.idleMainLooper();
        draw(v);
    }

    /** The log lines, newest first. */
    static List<String> log(MainActivity a) {
        return Arrays.asList((String[]) ReflectionHelpers.getField(view(a), "slog"));
    }

    static <T> T field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    /** The scan callbacks the app has running. */
    static Set<ScanCallback> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    /** Waits up to 10 s (real time; the host's clock stands still) for the worker thread, running the main looper meanwhile. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }
}
