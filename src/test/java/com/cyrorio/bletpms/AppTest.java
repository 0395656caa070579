/*
 * Checks MainActivity's start-up, permission and Bluetooth handling, page switching and keys, none
 * of which needs a connected sensor. Each test calls Host.start, which sets the BLE feature,
 * adapter state and location grant before building the activity and draws the view once. Taps go
 * through Host.tap in 2560x1440 design coordinates, which idles the main looper and redraws
 * afterwards. Results are read from the RDraw view's getters, from fields fetched by reflection
 * (mainview, advfilter, sregbtn, slog), from the latest toast, from isFinishing and from the
 * scanner's registered callbacks.
 */
package com.cyrorio.bletpms;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that need no sensor session: start, permission, Bluetooth, pages and keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2560dp-h1440dp-land-mdpi")
public class AppTest {
    /**
     * The one permission the app asks for; it is also passed back as the permissions in each
     * simulated answer.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Native graphics mode makes the drawn bitmap hold real pixels, so the icon colour can be
     * sampled.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startShowsTheCarPageWithItsIcons() {
        MainActivity a = Host.start().get();
        RDraw v = Host.view(a);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(0, v.getgui());
        assertTrue(Host.log(a).contains("This Android device is running API 35."));
        // Scales design point (2410, 60) to view pixels. With this mdpi 2560x1440 configuration
        // the factor is 1, so the pixel read is (2410, 60).
        int px = Host.draw(v).getPixel(2410 * v.getWidth() / 2560, 60 * v.getHeight() / 1440);
        assertEquals(Color.rgb(220, 40, 40), px);
    }

    @Test
    @Config(qualifiers = "w1440dp-h2560dp-port-mdpi")
    public void anInstanceCreatedInPortraitSetsNothingUp() {
        // Portrait qualifier: even with BLE, adapter and location all present, no RDraw view is
        // created and no scan is registered.
        MainActivity a = Host.start(true, true, true).get();
        assertNull(Host.view(a));
        assertTrue(Host.scans().isEmpty());
    }

    @Test
    public void locationIsAskedForAndItsAnswerHandled() {
        MainActivity a = Host.start(true, true, false).get();
        // A request exists only because location was not pre-granted.
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(LOCATION, req.requestedPermissions);
        a.onRequestPermissionsResult(req.requestCode, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Thanks", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // The same request code answered with a denial shows the refusal toast and finishes the
        // activity.
        a.onRequestPermissionsResult(req.requestCode, LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("App cannot run without permissions. Sorry.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void anEmptyPermissionAnswerCountsAsDenied() {
        MainActivity a = Host.start(true, true, false).get();
        // Empty permission and result arrays must take the denial path, not the grant path.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals("App cannot run without permissions. Sorry.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void grantedLocationIsNotAskedAgain() {
        assertNull(shadowOf(Host.start().get()).getLastRequestedPermission());
    }

    @Test
    public void withTheAdapterOnTheScanRuns() {
        MainActivity a = Host.start().get();
        assertTrue(Host.log(a).contains("BT is on."));
        assertEquals(1, Host.scans().size());
    }

    @Test
    public void withoutBleNothingStarts() {
        // BLE is checked before the adapter, so "BT is on." is never logged even though the
        // adapter is on.
        MainActivity a = Host.start(false, true, true).get();
        assertTrue(Host.log(a).contains("This device does not support BLE!"));
        assertFalse(Host.log(a).contains("BT is on."));
        assertTrue(Host.scans().isEmpty());
    }

    @Test
    public void adapterOffAsksToEnableAndARefusalEndsTheApp() {
        MainActivity a = Host.start(true, false, true).get();
        assertTrue(Host.log(a).contains("BT is off."));
        assertTrue(Host.scans().isEmpty());
        // The adapter is off, so the app starts the system enable request for a result. RESULT_OK
        // keeps it running and RESULT_CANCELED ends it.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());

        shadowOf(a).receiveResult(asked, android.app.Activity.RESULT_OK, null);
        assertFalse(a.isFinishing());
        shadowOf(a).receiveResult(asked, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("App cannot run without BLE. Sorry.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void theIconsSwitchTheMainView() {
        MainActivity a = Host.start().get();
        // Icon i sits at y = 105 + 175*i, for example i = 5 at y = 980. Counting down to 0 means
        // every tap changes mainview from the previous value, while gui stays 0.
        for (int i = 5; i >= 0; i--) {
            Host.tap(a, 2455, 105 + 175 * i);
            assertEquals(i, (int) Host.field(Host.view(a), "mainview"));
        }
        assertEquals(0, Host.view(a).getgui());
    }

    @Test
    public void aboutOpensOnItsIconAndAnyTapClosesIt() {
        MainActivity a = Host.start().get();
        RDraw v = Host.view(a);
        // The about icon is at (2105, 105). A tap anywhere, here at a tire position, only closes
        // the overlay and does not change the page.
        Host.tap(a, 2105, 105);
        assertTrue(v.getshowabout());
        Host.tap(a, 550, 1200);
        assertFalse(v.getshowabout());
        assertEquals(0, v.getgui());
    }

    @Test
    public void theLogPageFiltersFreezesShowsRssiAndExits() {
        MainActivity a = Host.start().get();
        RDraw v = Host.view(a);
        // The sensor has a position byte and an NXPTPM name. "Watch" is an unrelated device used
        // to exercise the advertisement filter.
        TpmsSensor s = new TpmsSensor("NXPTPMLF", "00:60:37:00:00:01");
        s.position = 1;
        TpmsSensor other = new TpmsSensor("Watch", "00:60:37:00:00:09");
        // The seventh icon, index 6 at y = 1155, opens log page 10.
        Host.tap(a, 2455, 105 + 175 * 6);
        assertEquals(10, v.getgui());

        other.advertise();
        // With the default filter, the unrelated device's advertisement does not become the newest
        // line.
        assertFalse(Host.log(a).get(0).endsWith("Watch"));
        // The filter toggle at (1200, 75) sets advfilter to 1 and leaves the newest log line
        // empty. Afterwards Watch's packet is logged.
        Host.tap(a, 1200, 75);
        assertEquals(1, (int) Host.field(a, "advfilter"));
        assertEquals("", Host.log(a).get(0));
        other.advertise();
        assertTrue(Host.log(a).get(0).endsWith(" Watch"));
        Host.tap(a, 700, 75);
        assertEquals(0, (int) Host.field(a, "advfilter"));

        // While frozen (label 1 reads "Unfreeze"), an advertisement adds no line. It still
        // advances the sensor's counter to 1.
        Host.tap(a, 1600, 80);
        assertEquals("Unfreeze", ((String[]) Host.field(v, "sregbtn"))[1]);
        s.advertise();
        assertEquals("", Host.log(a).get(0));
        Host.tap(a, 1600, 80);
        assertEquals("Freeze", ((String[]) Host.field(v, "sregbtn"))[1]);

        Host.tap(a, 2000, 80);
        assertEquals("RSSI off", ((String[]) Host.field(v, "sregbtn"))[2]);
        s.advertise();
        String line = Host.log(a).get(0);
        // The line begins with scan record bytes 33 to 39 in hex: alert 00, counter 0001, then 00
        // 55 00 AA.
        assertTrue(line, line.startsWith("000001005500AA"));
        // The RSSI shown is the sensor's default of -60.
        assertTrue(line, line.contains(" -60dBm  0/2 "));
        assertTrue(line, line.matches(".* \\d{6}_\\d\\d:\\d\\d:\\d\\d\\.\\d{3} NXPTPMLF"));
        Host.tap(a, 2000, 80);
        assertEquals("RSSI on", ((String[]) Host.field(v, "sregbtn"))[2]);

        // The exit button at (2380, 80) returns to page 0.
        Host.tap(a, 2380, 80);
        assertEquals(0, v.getgui());
    }

    @Test
    public void theNewFeaturesPageAnswersNotYetAndReturns() {
        MainActivity a = Host.start().get();
        RDraw v = Host.view(a);
        // Icon (2280, 105) opens page 40. The tap at (400, 960) shows the not-implemented toast
        // and returns to page 0.
        Host.tap(a, 2280, 105);
        assertEquals(40, v.getgui());
        Host.tap(a, 400, 960);
        assertEquals("Sorry. Not implemented yet.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, v.getgui());

        Host.tap(a, 2280, 105);
        // A tap elsewhere on page 40 also returns to page 0, but adds no second toast.
        Host.tap(a, 1200, 700);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(0, v.getgui());
    }

    @Test
    public void backClosesAboutThenLeavesPagesThenTheApp() {
        MainActivity a = Host.start().get();
        RDraw v = Host.view(a);
        // Back first closes the about overlay. Pages 10 and 40 go straight to 0, page 30 goes to
        // 20, and only page 0 finishes the activity.
        Host.tap(a, 2105, 105);
        a.onBackPressed();
        assertFalse(v.getshowabout());
        for (int page : new int[]{10, 40}) {
            v.setgui(page);
            a.onBackPressed();
            assertEquals(0, v.getgui());
        }
        v.setgui(30);
        a.onBackPressed();
        assertEquals(20, v.getgui());
        v.setgui(0);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pauseStopsTheScanAndResumeStartsIt() {
        ActivityController<MainActivity> c = Host.start();
        // Pausing removes the scan callback and logs "Scan stopped." as the newest line. Resuming
        // registers exactly one callback again.
        c.pause();
        assertTrue(Host.scans().isEmpty());
        assertEquals("Scan stopped.", Host.log(c.get()).get(0));
        c.resume();
        assertEquals(1, Host.scans().size());
    }
}
