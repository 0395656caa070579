package com.cyrorio.bletpms;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that rest on the tire sensors: advertisements and the GATT session. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2560dp-h1440dp-land-mdpi")
public class SensorTest {
    /**
     * These are reassigned by startApp before every test, so no state carries over between tests.
     */
    private ActivityController<MainActivity> c;
    private MainActivity a;
    private RDraw v;

    @Before
    public void startApp() {
        c = Host.start();
        a = c.get();
        v = Host.view(a);
    }

    private static TpmsSensor sensor(String name, int position) {
        // The last MAC byte is the low nibble of the position. Position 0xFF gives 0F and 9 gives
        // 09, so positions 1 to 4 get distinct devices.
        TpmsSensor s = new TpmsSensor(name, String.format("00:60:37:00:00:%02X", position & 0x0F));
        s.position = position;
        s.code = 1;
        // Counter 258 is what the first advertisement shows; advertise increments it, so the next
        // packet shows 259.
        s.counter = 258;
        // Under code 1, raw pressure 0x0180, temperature 80, battery 178 and accelZ 260 are shown
        // as 363.36 kPa, +25.0 degC, 3.00 V and Z=+0.35g.
        s.pressure = 0x0180;
        s.temperature = 80;
        s.battery = 178;
        s.accelZ = 260;
        s.codes[0] = 0x21;
        s.codes[1] = 0x1C;
        return s;
    }

    private String[] values(int tire) {
        // Rows are tires 0 to 3 (LF, RF, LR, RR). Column 0 is the alert text, 2 to 5 are pressure
        // through acceleration, 6 is the gap since the last packet and 7 is the counter.
        return ((String[][]) Host.field(v, "values"))[tire];
    }

    private int tirecol(int tire) {
        return ((int[]) Host.field(v, "tirecol"))[tire];
    }

    private boolean found(int tire) {
        return v.getfoundtire(tire);
    }

    private double gauge(String name) {
        return Host.field(v, name);
    }

    private byte[] written() {
        return shadowOf(gatt()).getLatestWrittenBytes();
    }

    private BluetoothGatt gatt() {
        return Host.field(a, "blegat");
    }

    private int nxpgo() {
        // The waits below treat 0 as the end of a queued session command.
        return Host.field(a, "nxpgo");
    }

    /** Taps the tire the sensor stands at and waits for the queued refresh to fill the gauges. */
    private void connect(TpmsSensor s, int x, int y) {
        // The tire must be found from an advertisement first; an unfound tire does not open a
        // session when tapped.
        s.advertise();
        Host.tap(a, x, y);
        assertEquals(20, v.getgui());
        // showrwbtns together with nxpgo == 0 marks the initial refresh as finished.
        Host.await(() -> (boolean) Host.field(v, "showrwbtns") && nxpgo() == 0);
    }

    private void exit() {
        Host.tap(a, 2275, 1337);
        // Returning to page 0 and having a scan callback registered again marks the session as
        // fully ended.
        Host.await(() -> v.getgui() == 0 && !Host.scans().isEmpty());
    }

    @Test
    public void aTirePacketIsDecodedOntoItsPosition() throws InterruptedException {
        // Position 2 maps to tire index 1, because the position byte is 1-based.
        TpmsSensor s = sensor("NXPTPM01", 2);
        s.alert = 0xF3;
        s.advertise();
        assertTrue(found(1));
        assertFalse(found(0) || found(2) || found(3));
        String[] t = values(1);
        assertEquals("363.36 kPa", t[2]);
        assertEquals("+25.0 degC", t[3]);
        assertEquals(" 3.00 V", t[4]);
        assertEquals("Z=+0.35g X=+0.00g", t[5]);
        assertEquals("258", t[7]);
        // Codes 21 and 1C, then the four zero codes, then the RSSI.
        assertEquals("21 1C 00000000, -60dBm", t[1]);
        assertEquals("F3 FXTH Low P", t[0]);
        assertEquals(2, tirecol(1));
        assertEquals(3, ((int[]) Host.field(v, "clog"))[0]);
        assertTrue(Host.log(a).get(0).endsWith(" NXPTPM01"));
        assertEquals("0ms", t[6]);
        // Sleeps in real time, so the gap shown must be at least 250 ms, with a loose upper bound
        // for slow hosts.
        Thread.sleep(250);
        s.advertise();
        int ms = Integer.parseInt(values(1)[6].replace("ms", ""));
        assertTrue(values(1)[6], ms >= 250 && ms < 20000);
        assertEquals("259", values(1)[7]);
    }

    @Test
    public void theAlertByteGivesTheTireColour() {
        TpmsSensor s = sensor("NXPTPM01", 4);
        // Each pair tests both ends of a colour range: 00 to DF gives 0, E0 to EF gives 1, F0 to
        // FF gives 2.
        Object[][] cases = {{0x00, 0, "00 Parking"}, {0xDF, 0, "DF Motion"}, {0xE0, 1, "E0 Parking"},
                {0xEF, 1, "EF P rise>10%"}, {0xF0, 2, "F0 FXTH High T"}, {0xFF, 2, "FF Reserved"}};
        for (Object[] k : cases) {
            s.alert = (int) k[0];
            s.advertise();
            assertEquals(k[2], values(3)[0]);
            assertEquals((int) k[1], tirecol(3));
        }
    }

    @Test
    public void withoutAPositionByteTheNameSuffixPlacesTheTire() {
        sensor("NXPTPMLR", 0).advertise();
        assertTrue(found(2));
        assertFalse(found(0) || found(1) || found(3));
        // Position 9 is not 1 to 4 or FF, so the name suffix RF places the tire at index 1. The
        // suffix XX matches no tire, so tires 0 and 3 stay unfound.
        sensor("NXPTPMRF", 9).advertise();
        assertTrue(found(1));
        sensor("NXPTPMXX", 0).advertise();
        assertFalse(found(0) || found(3));
    }

    @Test
    public void positionFFStandsForAllFourTires() {
        sensor("NXPTPM01", 0xFF).advertise();
        for (int i = 0; i < 4; i++) {
            assertTrue(found(i));
            assertEquals("363.36 kPa", values(i)[2]);
        }
    }

    @Test
    public void deviceCodesWithoutATableRowShowRawHex() {
        // With codes 0 and 22 the fields are shown in raw hex: 80 is 0x0050, 178 is 0x00B2, and
        // accelZ 260 with accelX 0 is 0x0104 0x0000.
        for (int code : new int[]{0, 22}) {
            TpmsSensor s = sensor("NXPTPMLF", 1);
            s.code = code;
            s.advertise();
            assertEquals("0x0180", values(0)[2]);
            assertEquals("0x0050", values(0)[3]);
            assertEquals("0x00B2", values(0)[4]);
            assertEquals("0x0104 0x0000", values(0)[5]);
        }
    }

    @Test
    public void aPacketWithoutTheMarkerIsCountedInvalidAndNotDrawn() {
        TpmsSensor s = sensor("NXPTPMLF", 1);
        byte[] r = s.scanRecord();
        // Byte 37 holds the 0x55 marker. A packet without it, or an all-zero 40-byte packet,
        // counts toward totaladv only.
        r[37] = 0;
        s.advertise(r);
        s.advertise(new byte[40]);
        assertFalse(found(0));
        assertEquals(2, (int) Host.field(a, "totaladv"));
        assertEquals(0, (int) Host.field(a, "validadv"));
    }

    @Test
    public void aNinthSensorGetsNoSlotSoItsTireIsNeitherShownNorOpened() {
        // Eight sensors with other names take every slot, so the ninth, at position 1, is neither
        // drawn nor opened on tap.
        for (int i = 0; i < 8; i++) new TpmsSensor("NXPTPM0" + i, "00:60:37:00:01:0" + i).advertise();
        sensor("NXPTPMLF", 1).advertise();
        assertFalse(found(0));
        Host.tap(a, 550, 1200);
        assertEquals(0, v.getgui());
    }

    @Test
    public void tappingATireOpensASessionAndExitReturnsToTheScan() {
        TpmsSensor s = sensor("NXPTPMLF", 1);
        connect(s, 550, 1200);
        assertTrue(Host.scans().isEmpty());
        assertTrue(shadowOf(gatt()).isConnected());
        assertEquals(363.36, gauge("gaugep"), 0.01);
        assertEquals(25.0, gauge("gauget"), 0.01);
        assertEquals(3.0, gauge("gaugeb"), 0.01);
        assertEquals(900.0, gauge("pmax"), 0.0);
        // The text fields come from the standard services: the device name, battery level 90 shown
        // as "90%", the MAC without colons, and codes[0] in hex.
        assertEquals("NXPTPMLF", Host.field(v, "ble2a00"));
        assertEquals("90%", Host.field(v, "ble2a19"));
        assertEquals("FXTH87 sensor", Host.field(v, "ble2a24"));
        assertEquals("006037000001", Host.field(v, "ble2a25"));
        assertEquals("21", Host.field(v, "ble2a26"));
        assertEquals("TPMS stand-in", Host.field(v, "ble2a29"));
        assertEquals("00:60:37:00:00:01", Host.field(v, "bmac"));
        // These are the bytes the session has written by the end of connecting.
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, written());

        // The GATT is kept before exit so its shadow can still be checked once the session has
        // ended.
        BluetoothGatt g = gatt();
        exit();
        assertFalse(shadowOf(g).isConnected());
        assertTrue(shadowOf(g).isClosed());
    }

    @Test
    public void aSensorWithoutTheCustomServiceSendsBackToTheCarPage() {
        TpmsSensor s = sensor("NXPTPMRF", 2);
        // Without the custom service the session cannot run, so it returns to page 0 and restarts
        // the scan. The tap at (550, 400) is tire index 1.
        s.customService = false;
        s.advertise();
        Host.tap(a, 550, 400);
        Host.await(() -> v.getgui() == 0 && !Host.scans().isEmpty());
        assertEquals(-1, ((String) Host.field(v, "ble2a00")).indexOf('?'));
    }

    @Test
    public void sessionCommandsWriteReadAndCyclePages() {
        TpmsSensor s = sensor("NXPTPMLF", 1);
        connect(s, 550, 1200);

        s.pressure = 500;
        s.codes[1] = 0x13;
        s.update();
        // The read button at (325, 1162) re-reads the characteristic that update refilled. Raw 500
        // gives 443.12, and codes[1] 0x13 raises pmax from 900 to 1500.
        Host.tap(a, 325, 1162);
        Host.await(() -> gauge("gaugep") > 400);
        assertEquals(443.12, gauge("gaugep"), 0.01);
        assertEquals(1500.0, gauge("pmax"), 0.0);

        // The 20-byte record layout must decode to the same values as the 27-byte one. Temperature
        // 100 gives 45.0 degC.
        s.shortRecord = true;
        s.pressure = 0x0180;
        s.temperature = 100;
        s.update();
        Host.tap(a, 325, 1162);
        Host.await(() -> gauge("gaugep") < 400);
        assertEquals(363.36, gauge("gaugep"), 0.01);
        assertEquals(45.0, gauge("gauget"), 0.01);

        Host.tap(a, 875, 1162);
        Host.await(() -> nxpgo() == 0 && written()[0] == 0x79);
        assertArrayEquals(new byte[]{0x79, 0x56, 0x34, 0x12}, written());

        // Turning notifications on writes the enable value to the descriptor and relabels button 5
        // "Set Notif Off".
        Host.tap(a, 325, 1337);
        Host.await(() -> (boolean) Host.field(a, "notifon") && nxpgo() == 0);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written());
        assertEquals("Set Notif Off", ((String[]) Host.field(v, "sregbtn"))[5]);

        // The page button at (1725, 1337) cycles through pages 21, 22 and back to 20.
        for (int page : new int[]{21, 22, 20}) {
            Host.tap(a, 1725, 1337);
            assertEquals(page, v.getgui());
            if (page == 21) assertTrue(Host.texts(v).contains("     a=1    Z-axis extended -270/+400g"));
        }
        exit();
        // Exiting with notifications on writes the disable value. It is read from the device's
        // first recorded GATT.
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(
                (BluetoothGatt) shadowOf(s.device).getBluetoothGatts().get(0)).getLatestWrittenBytes());
    }

    @Test
    public void aTestButtonWritesItsValueAndCancelWritesNone() {
        TpmsSensor s = sensor("NXPTPMLF", 1);
        connect(s, 550, 1200);
        Host.tap(a, 1725, 1337);
        // On page 21, (875, 1337) opens picker page 25. The choice at (525, 900) returns to 21 and
        // writes a command starting 0x7C.
        Host.tap(a, 875, 1337);
        assertEquals(25, v.getgui());
        Host.tap(a, 525, 900);
        assertEquals(21, v.getgui());
        Host.await(() -> nxpgo() == 0 && written()[0] == 0x7C);
        assertArrayEquals(new byte[]{0x7C, 0x56, 0x34, 0x12}, written());

        Host.tap(a, 875, 1337);
        // Cancel at (2225, 190) returns to 21 without queuing a command.
        Host.tap(a, 2225, 190);
        assertEquals(21, v.getgui());
        assertEquals(0, nxpgo());
        exit();
    }

    @Test
    public void theGaugeCentreRecordsRssiAndDelayUntilGauges() {
        TpmsSensor s = sensor("NXPTPMLF", 1);
        s.rssi = -71;
        connect(s, 550, 1200);
        // The gauge centre opens graph page 30, which records RSSI and the minimum and maximum
        // delay. (2275, 92) returns to page 20.
        Host.tap(a, 500, 500);
        assertEquals(30, v.getgui());
        Host.await(() -> ((int[]) Host.field(v, "grssi"))[1] == -71);
        assertEquals(-71, (int) Host.field(v, "grssimax"));
        assertTrue((int) Host.field(v, "gdelaymin") <= (int) Host.field(v, "gdelaymax"));
        Host.tap(a, 2275, 92);
        assertEquals(20, v.getgui());
        assertEquals(0, nxpgo());
        exit();
    }

    @Test
    public void backLeavesTheGraphThenEndsTheSessionAndPauseClosesIt() {
        TpmsSensor s = sensor("NXPTPMLF", 1);
        connect(s, 550, 1200);
        Host.tap(a, 500, 500);
        // Back leaves the graph for page 20, but from page 20, and also from page 21, it ends the
        // whole session.
        a.onBackPressed();
        assertEquals(20, v.getgui());
        a.onBackPressed();
        Host.await(() -> v.getgui() == 0 && !Host.scans().isEmpty());

        connect(s, 550, 1200);
        Host.tap(a, 1725, 1337);
        BluetoothGatt g = gatt();
        a.onBackPressed();
        Host.await(() -> v.getgui() == 0 && !Host.scans().isEmpty());
        assertFalse(shadowOf(g).isConnected());

        connect(s, 550, 1200);
        g = gatt();
        Host.tap(a, 325, 1162);
        // Pausing during a read ends and closes the session and leaves no scan running. Resuming
        // starts exactly one scan.
        c.pause();
        Host.await(() -> v.getgui() == 0);
        assertFalse(shadowOf(g).isConnected());
        assertTrue(shadowOf(g).isClosed());
        assertTrue(Host.scans().isEmpty());
        c.resume();
        assertEquals(1, Host.scans().size());
    }
}
