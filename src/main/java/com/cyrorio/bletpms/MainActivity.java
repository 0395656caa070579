/*
 * Shows tire sensor readings received over Bluetooth LE, both passively from advertisements and
 * through a GATT session with one sensor. A low-latency scan feeds lescancb, which keeps a table
 * of up to eight devices whose names contain brdnamflt and decodes fixed byte offsets of each
 * valid advertisement into pressure, temperature, battery and two acceleration values, using
 * per-device-type linear coefficients parsed from table. The decoded text goes to an RDraw view,
 * which also draws the screens and buttons. Tapping a found tire stops the scan and starts a
 * ReadWriteThread, which connects, looks for the expected service, characteristics and descriptor,
 * then carries out commands the touch handler posts through nxpfct, nxpval and nxpgo. The GATT
 * callbacks only set flags that the worker thread polls in 100 ms steps, and onPause clears
 * runthreads so that every polling loop ends.
 */
package com.cyrorio.bletpms;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The scan callback, the GATT callback, the UI thread and the worker thread all read and write the
 * fields below directly. These include the device table, the shared handle blegat, the completion
 * flags and the command fields, so a change to one field's meaning has to be checked against all
 * four.
 */
public class MainActivity extends Activity {

    /**
     * Stays null when CheckforBLEhardware finds no adapter. In that case BLEhw is false and
     * onResume returns before btadp is used.
     */
    private BluetoothAdapter btadp;
    private BluetoothManager btmgr;
    /**
     * Fetched again from btadp on each BLEscan_start and reused by BLEscan_stop, which only
     * touches it while BLEscanning is true.
     */
    private BluetoothLeScanner blescn;
    /**
     * True only when CheckforBLEhardware finds both the BLE system feature and an adapter. Without
     * it, onResume does nothing, so neither scanning nor runthreads is started.
     */
    private boolean BLEhw;
    /**
     * Guards BLEscan_start and BLEscan_stop so each start is matched by at most one stop. It is
     * set before startScan and cleared before stopScan.
     */
    private boolean BLEscanning;
    /**
     * Cleared first in onPause and set last in onResume. Every waiting loop in ReadWriteThread
     * tests it, so pausing makes a running session fall through to its cleanup and Disconnect path
     * within about one sleep step.
     */
    private boolean runthreads;
    /**
     * Tracks whether notifications on the read characteristic are on. ToggleNotif is the only
     * writer after InitVariables, and while it is true the worker performs a BLE_Read on each pass
     * of its command loop instead of idling.
     */
    private boolean notifon;
    /**
     * The two request codes let onActivityResult and onRequestPermissionsResult tell the
     * Bluetooth-enable answer and the permission answer apart.
     */
    private final int reqcodebt = 3141;
    private final int reqcodeperm = 314;
    /**
     * Read once in onCreate, right after landscape is requested. The view, table, buttons and
     * touch handler are set up only when it already equals landscape, and onResume also returns
     * early otherwise.
     */
    private int ori;
    /**
     * Set by Back on screens 20..25 and cleared by the ReadWriteThread constructor. Step1_Connect,
     * Step2 and the worker's loops test it so the session can end and disconnect early.
     */
    private boolean forcedisconnect;
    /**
     * validadv counts advertisements that passed the marker check. totaladv counts every
     * advertisement from a matching name. When showrssi is on, each log line is prefixed with
     * their difference over the total, e.g. 40 total with 37 valid shows 3/40.
     */
    private int validadv;
    private int totaladv;
    /**
     * Last RSSI from onReadRemoteRssi. Command 4 pairs it with the measured read delay through
     * rdraw.addrssidelay.
     */
    private int grssi;
    /**
     * The session screen (20, 21 or 22) to go back to after the test picker on screen 25. It is
     * saved when the Test button is pressed.
     */
    private int priortotest;

    // Data tables for pressure, temperature, zaccel, xaccel, battery
    private final String table[]={
            " n  pa            pb                ta   tb     ba    bb       za            zb               xa            xb             ",
            " 0  1.0,          0.0,              1.0,  0.0,  0.01,    0.0,  1.00,         0.00,            1.0,          0.0            ",
            " 1  0.6876227898, -144.4285714286,  1.0, 55.0,  0.01, -122.0,  0.1669941061, 257.8952941176,  1.0,          0.0            ",
            " 2  0.6876227898, -144.4285714286,  1.0, 55.0,  0.01, -122.0,  0.1178781925, 255.5,           0.0392927308, 255.5          ",
            " 3  0.6876227898, -144.4285714286,  1.0, 55.0,  0.01, -122.0,  0.1669941061, 257.8952941176,  1.0,          0.0            ",
            " 4  0.6876227898, -144.4285714286,  1.0, 55.0,  0.01, -122.0,  0.1178781925, 255.5,           0.0392927308, 255.5          ",
            " 5  0.6876227898, -144.4285714286,  1.0, 55.0,  0.01, -122.0,  0.1178781925, 255.5,           0.0392927308, 255.5          ",
            " 6  1.5717092338,  -62.625,         1.0, 55.0,  0.01, -122.0,  0.1669941061, 257.8952941176,  1.0,          0.0            ",
            " 7  1.5717092338,  -62.625,         1.0, 55.0,  0.01, -122.0,  0.1178781925, 255.5,           0.0392927308, 255.5          ",
            " 8  2.7504911591,  -35.3571428571,  1.0, 55.0,  0.01, -122.0,  0.1669941061, 257.8952941176,  1.0,          0.0            ",
            " 9  2.7504911591,  -35.3571428571,  1.0, 55.0,  0.01, -122.0,  0.1178781925, 255.5,           0.0392927308, 255.5          ",
            "10  2.7504911591,  -35.3571428571,  1.0, 55.0,  0.01, -122.0,  0.1669941061, 257.8952941176,  1.0,          0.0            ",
            "11  2.7504911591,  -35.3571428571,  1.0, 55.0,  0.01, -122.0,  0.1178781925, 255.5,           0.0392927308, 255.5          ",
            "12  0.84,         -100.9523809524,  1.0, 55.0,  0.01, -122.0,  0.199,        253.7688442211,  1.0,          0.0            ",
            "13  0.84,         -100.9523809524,  1.0, 55.0,  0.01, -122.0,  0.144,        253.4722222222,  0.056,        253.5714285714 ",
            "14  0.84,         -100.9523809524,  1.0, 55.0,  0.01, -122.0,  0.199,        253.7688442211,  1.0,          0.0            ",
            "15  0.84,         -100.9523809524,  1.0, 55.0,  0.01, -122.0,  0.144,        253.4722222222,  0.056,        253.5714285714 ",
            "16  0.84,         -100.9523809524,  1.0, 55.0,  0.01, -122.0,  0.199,        253.7688442211,  0.056,        253.5714285714 ",
            "17  1.69,         -41.2426035503,   1.0, 55.0,  0.01, -122.0,  0.199,        253.7688442211,  1.0,          0.0            ",
            "18  1.69,         -41.2426035503,   1.0, 55.0,  0.01, -122.0,  0.144,        253.4722222222,  0.056,        253.5714285714 ",
            "19  1.69,         -41.2426035503,   1.0, 55.0,  0.01, -122.0,  0.199,        253.7688442211,  1.0,          0.0            ",
            "20  1.69,         -41.2426035503,   1.0, 55.0,  0.01, -122.0,  0.144,        253.4722222222,  0.056,        253.5714285714 ",
            "21  1.69,         -41.2426035503,   1.0, 55.0,  0.01, -122.0,  0.199,        253.7688442211,  0.056,        253.5714285714 "};

    // BLE-related definitions
    private final int maxdevices=8;
    /**
     * These flags are written by gattcallback and polled by ReadWriteThread. Each wait except the
     * one in Disconnect clears its flag just before making its request, so a value left over from
     * an earlier request cannot end it early. Disconnect relies on fdisconnected as cleared in
     * Step1_Connect.
     */
    private boolean fdisconnected;
    private boolean fconnected;
    private boolean fservices;
    private boolean fcharread;
    private boolean fcharchgd;
    private boolean fdescwrit;
    /**
     * The device table uses slots 0..7, indexed as nbd: device object, address, name, in-use mark
     * and nanoTime of the last advertisement. A slot is claimed when bdval is 0, and nothing in
     * this file sets it back, so once eight distinct matching addresses are stored, new ones get
     * no slot.
     */
    private BluetoothDevice[] bddev;
    private String[] bdadr;
    private String[] bdnam;
    private int[] bdval;
    private long[] bdtim;
    /**
     * The one GATT connection, set by BLEgat_connect and nulled by BLEgat_cleanup and onPause.
     * Most uses first test it for null, because onPause on the UI thread can null it while the
     * worker thread is running.
     */
    private BluetoothGatt blegat;
    /**
     * Sizes of blesrv, blewch, blerch, selwch and selrch, which InitVariables allocates and fills
     * with null or -1.
     */
    private final int maxservices=20;
    private final int maxcharacteristics=20;
    /**
     * Step2 compares these to UUID.toString() results, which are lowercase, so they must stay
     * lowercase to match. A session goes on only when the service, both characteristics and the
     * descriptor are all found.
     */
    private final String ubles_srvuuid="12ff5604-ba5e-f4ee-5ca1-eb1e5e4b1ce0";
    private final String ubles_rchuuid="11ff5593-ba5e-f4ee-5ca1-eb1e5e4b1ce0";
    private final String ubles_wchuuid="11ff5594-ba5e-f4ee-5ca1-eb1e5e4b1ce0";
    /**
     * The descriptor looked for under the read characteristic. ToggleNotif writes the enable or
     * disable notification value to it.
     */
    private final String ubles_dscuuid="00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Each timeout counts 100 ms sleeps, so 250 allows about 25 seconds for a connect, a
     * disconnect, a service discovery and each characteristic read or descriptor write.
     */
    private final int timeout_conn=250;
    private final int timeout_disc=250;
    private final int timeout_srvc=250;
    private final int timeout_charread=250;
    /**
     * Filled by onServicesDiscovered and walked by Step2 once fservices is seen.
     */
    private List<BluetoothGattService> lblegs;
    private BluetoothGattService[][] blesrv;
    private List<BluetoothGattCharacteristic> lblegc;
    private BluetoothGattCharacteristic[][][] blewch;
    private BluetoothGattCharacteristic[][][] blerch;
    private int[] selsrv;
    private int[][] selwch;
    private int[][] selrch;
    private List<BluetoothGattDescriptor> lblegd;
    /**
     * Low-latency settings and an empty filter list, so the platform passes every advertisement
     * and the name check happens in onScanResult.
     */
    private ScanSettings rsettings;
    private List<ScanFilter> rfilters;
    /**
     * At 0, onScanResult appends to the log. At 1, set by the Freeze button on screen 10, the log
     * stays still while tire values keep updating, because the tire update comes before this
     * check.
     */
    private int freeze;
    /**
     * At 0, only names containing brdnamflt are logged. At 1, every advertisement with a name is
     * logged. It is set by the radio group on screen 10 and also changes the col value sent with
     * each line.
     */
    private int advfilter;
    /**
     * When true, each log line carries the payload without spaces, the RSSI, the invalid/total
     * counts and a local time stamp.
     */
    private boolean showrssi;
    /**
     * Device type from a GATT read, written by BLE_CrunchData. onScanResult declares a local of
     * the same name, which hides this field there.
     */
    private int dev;
    /**
     * Coefficient pairs per device type, indexed by the table's n column 0..21 and filled by
     * LoadTable. GetScaledVal computes (raw - b) * a from the pair. The arrays have table.length
     * entries, one more than the rows loaded, so the last entry stays 0.
     */
    private double[] pa;
    private double[] pb;
    private double[] ta;
    private double[] tb;
    private double[] ba;
    private double[] bb;
    private double[] za;
    private double[] zb;
    private double[] xa;
    private double[] xb;
    /**
     * Maps tire positions 0..3 to device table slots, so the touch handler knows which device to
     * connect to for a tapped tire. It has eight entries, but only 0..3 are written.
     */
    private int[] tireindex;

    // Function buttons and menus
    private int nxpfct;
    /**
     * The 32-bit value BLE_Write sends. The touch handler sets it together with the command.
     */
    private int nxpval;
    /**
     * Handshake between the UI thread and the worker: 0 means idle, 1 means the command in nxpfct
     * is waiting, and 2 (Exit) ends the session. The worker sets it back to 0 after commands 1, 2
     * and 3 but not after 4.
     */
    private int nxpgo;
    /**
     * Eight values shown in hex on buttons 20..27. Picking one on screen 25 sends it through
     * command 1.
     */
    private final int testbtn[]={305419898,305419899,305419900,305419901,305419902,305419903,305419904,305419905};
    /**
     * The drawing view. It also holds the screen number (getgui/setgui), the buttons and the log.
     * Calls from non-UI threads use postInvalidate.
     */
    private RDraw rdraw;

    // General purpose filter
    private final String brdnamflt="NXPTPM";



    /**
     * For each scan result: find or register the device, decode tire data when the marker bytes
     * match, push it to rdraw, then append a log line unless freeze is set.
     */
    private ScanCallback lescancb =  new ScanCallback() {
        @Override
        public void onScanResult(int callbacktype, final ScanResult result) {
            int col;
            int nbd;
            int ok1,ok2,ok3,ok4;


            /////////////////////////////////////////////
            // Check macadr and, if null, return
            BluetoothDevice bd = result.getDevice();
            // A result without an address or name is dropped before any counting or logging, even
            // when advfilter is 1.
            String macadr = bd.getAddress();
            String macnam = bd.getName();
            if(macadr==null || macnam==null) return;


            //////////////////////////////////////////////////////
            // Get payload (hex line info) and RSSI
            ScanRecord sr = result.getScanRecord();
            if(sr==null) return;
            // Raw advertisement bytes. Every offset below indexes this array directly.
            byte sscan[] = sr.getBytes();
            if(sscan==null) return;
            String advpkt="";
            // Hex dump of the bytes from index 31 on, three characters per byte ("%02X "), so byte
            // 31+k sits at characters 3k and 3k+1 of advpkt.
            for(int j=31;j<sscan.length;j++) advpkt=advpkt+String.format("%02X ",sscan[j]);
            Log.d("tpms1",advpkt);
            // col stays 9 unless a decoded packet is placed on a tire. It is the value passed to
            // updatelogcol below.
            col = 9;
            int rssi = result.getRssi();


            //////////////////////////////////////////////////////////////////////////////
            // If milliseconds between packets from same BD, extract from BD data base
            if(macnam.length()>0 && macnam.contains(brdnamflt)) {
                // nanoTime is monotonic, so the gap between packets is not affected by wall-clock
                // changes.
                long tnew = System.nanoTime();
                long tdif = 0;
                nbd = -1;
                int dtms = 0;
                // is this BD already registered?
                boolean founddev = false;
                for (int j = 0; j < maxdevices; j++) {
                    if (macadr.equals(bdadr[j])) {
                        nbd = j;
                        founddev = true;
                        break;
                    }
                }
                // if this BD is already registered, compute the milliseconds since last packet
                if (founddev) {
                    // The gap between two packets from the same address, converted to ms. For
                    // example, a difference of 1,250,000,000 ns gives dtms 1250.
                    tdif = tnew - bdtim[nbd];
                    bdtim[nbd] = tnew;
                    dtms = (int) (tdif / 1000000);
                } else {
                    // if this BD is not registered, find an empty slot and populate data base
                    boolean foundempty = false;
                    // If there is no free slot, nbd stays -1, and the marker check below then
                    // skips decoding.
                    for (int j = 0; j < maxdevices; j++) {
                        if (bdval[j] == 0) {
                            nbd = j;
                            foundempty = true;
                            break;
                        }
                    }
                    // The first packet from a new device reports dtms 0 and starts its timing.
                    if (foundempty) {
                        bdtim[nbd] = tnew;
                        bdval[nbd] = 1;
                        bddev[nbd] = bd;
                        bdadr[nbd] = macadr;
                        bdnam[nbd] = macnam;
                        // rdraw gets the name for this slot when the slot is claimed, and only
                        // then.
                        rdraw.setbdnam(nbd, macnam);
                    }
                }


                ///////////////////////////////////////////////////////////////////////////////////////////////////////
                // Verify this BD is a tire and print data accordingly
                ok1 = ok2 = ok3 = ok4 = 0;
                // Bytes up to index 61 are read below. Shorter records keep ok1..ok4 at 0 and so
                // fail the marker check.
                if (sscan.length > 61) {
                    ok1 = sscan[36] & 0xFF;
                    ok2 = sscan[37] & 0xFF;
                    ok3 = sscan[38] & 0xFF;
                    ok4 = sscan[39] & 0xFF;
                }
                // totaladv counts every matching-name packet, including those later rejected or
                // left without a slot.
                totaladv++;
                // Bytes 36..39 must be 00 55 00 AA for the packet to be decoded as tire data, and
                // a device left without a slot (nbd -1) is not decoded either.
                // validadv and totaladv feed the invalid/total count shown when showrssi is on.
                if (nbd >= 0 && ok1 == 0x00 && ok2 == 0x55 && ok3 == 0x00 && ok4 == 0xAA) {
                    // The fields below are big-endian byte pairs, read at fixed offsets of the raw
                    // record.
                    validadv++;
                    // All values are 16bits unless otherwise stated
                    int scntr1 = sscan[34] & 0xFF;
                    int scntr2 = sscan[35] & 0xFF;
                    String scntr = String.format("%d", (scntr1 * 256 + scntr2));
                    // Byte 42 is the device type, which selects the coefficient row.
                    int dev         = sscan[42] & 0xFF;
                    int pres1       = sscan[52] & 0xFF;  int pres2 = sscan[53] & 0xFF;
                    int accz1       = sscan[54] & 0xFF;  int accz2 = sscan[55] & 0xFF;
                    int accx1       = sscan[56] & 0xFF;  int accx2 = sscan[57] & 0xFF;
                    int bat1        = sscan[58] & 0xFF;  int bat2  = sscan[59] & 0xFF;
                    int temp1       = sscan[60] & 0xFF;  int temp2 = sscan[61] & 0xFF;

                    // Scale values appropriately, except if device ID is outside of table range
                    String spres;
                    String stemp;
                    String sbatt;
                    String saccz;
                    String saccx;
                    // Only types 1..21 are scaled. Other types show raw hex, e.g. pressure bytes
                    // 0x01 0x90 appear as 0x0190.
                    if(dev>=1 && dev<=21) {
                        // Type 1, pressure raw 0x0200 = 512: (512 + 144.4285714286) * 0.6876227898
                        // ≈ 451.38 kPa. Temperature raw 80 gives (80 - 55) * 1.0 = +25.0 degC.
                        double dpres = GetScaledVal(dev, pres1 * 256 + pres2, pa, pb);
                        spres = String.format("%6.2f kPa", dpres);
                        double dtemp = GetScaledVal(dev, temp1 * 256 + temp2, ta, tb);
                        stemp = String.format("%+5.1f degC", dtemp);
                        // Battery raw 178 with ba 0.01 and bb -122: (178 + 122) * 0.01 = 3.00 V.
                        double dbatt = GetScaledVal(dev, bat1 * 256 + bat2, ba, bb);
                        sbatt = String.format("%5.2f V", dbatt);
                        double daccz = GetScaledVal(dev, accz1 * 256 + accz2, za, zb);
                        saccz = String.format("Z=%+5.2fg", daccz);
                        double daccx = GetScaledVal(dev, accx1 * 256 + accx2, xa, xb);
                        saccx = String.format("X=%+5.2fg", daccx);
                    } else {
                        spres = String.format("0x%04X", (pres1 * 256 + pres2));
                        stemp = String.format("0x%04X", (temp1 * 256 + temp2));
                        sbatt = String.format("0x%04X", (bat1  * 256 + bat2 ));
                        saccz = String.format("0x%04X", (accz1 * 256 + accz2));
                        saccx = String.format("0x%04X", (accx1 * 256 + accx2));
                    }
                    String saccl =saccz+" "+saccx;
                    // Given the layout of advpkt, this shows bytes 44 and 45 as separate hex
                    // pairs, then bytes 46..49 run together, then the RSSI.
                    String sinfo=advpkt.substring(39,41)+" "+advpkt.substring(42,44)+" "+advpkt.substring(45,47)+advpkt.substring(48,50)+advpkt.substring(51,53)+advpkt.substring(54,56)+String.format(", %ddBm",rssi);
                    String stime;
                    // A first packet from a new device shows "0ms". Gaps of 20000 ms or more show
                    // as "???".
                    if(dtms<20000) {
                        stime = String.format("%dms", dtms);
                    } else {
                        stime = "???";
                    }
                    // Byte 33 selects tirecol: 0xF0 and up gives 2, 0xE0..0xEF gives 1, and
                    // anything lower gives 0. For example, 0xE5 gives 1. The raw byte is passed
                    // along as well.
                    int alert=sscan[33] & 0xFF;
                    int tirecol;
                    if(alert>=0xF0) {
                        tirecol=2;
                    } else {
                        if(alert>=0xE0) {
                            tirecol=1;
                        } else {
                            if(alert==0x00) {
                                tirecol=0;
                            } else {
                                tirecol=0;
                            }
                        }
                    }

                    // Actually print data.
                    // Internally convert "RF device name" to "TirePosition"
                    int tireloc = sscan[43] & 0xFF;
                    // This packet applies to all tires
                    if(tireloc==0xFF) {
                        // Byte 43 places the packet: 0xFF fills all four positions, values 1..4
                        // map to positions 0..3, and any other value falls back to the name ending
                        // LF, RF, LR or RR. A name with none of these endings updates no tire.
                        for(int j=0;j<4;j++) {
                            rdraw.setfoundtire(j,true);
                            rdraw.setvalues(j,spres,stemp,sinfo,sbatt,saccl,stime,scntr,tirecol,alert);
                        }
                    } else {
                        // This packet carries its own tire position
                        if(tireloc==1) {
                            // setfoundtire marks the position as tappable on screen 0. The touch
                            // handler checks it before starting a session.
                            rdraw.setfoundtire(0,true);
                            rdraw.setvalues(0,spres,stemp,sinfo,sbatt,saccl,stime,scntr,tirecol,alert);
                            // The log col is chosen per position: 4, 3, 2 and 0 for positions
                            // 0..3. A 0xFF packet keeps 9.
                            col=4;
                        } else {
                            if(tireloc==2) {
                                rdraw.setfoundtire(1,true);
                                rdraw.setvalues(1,spres,stemp,sinfo,sbatt,saccl,stime,scntr,tirecol,alert);
                                col=3;
                            } else {
                                if(tireloc==3) {
                                    rdraw.setfoundtire(2,true);
                                    rdraw.setvalues(2,spres,stemp,sinfo,sbatt,saccl,stime,scntr,tirecol,alert);
                                    col=2;
                                } else {
                                    if(tireloc==4) {
                                        rdraw.setfoundtire(3,true);
                                        rdraw.setvalues(3,spres,stemp,sinfo,sbatt,saccl,stime,scntr,tirecol,alert);
                                        col=0;
                                    } else {
                                        // Otherwise the tire position is taken from the device name
                                        if(macnam.equals("NXPTPMLF")) {
                                            // tireloc is rewritten to 1..4 so the tireindex update
                                            // below also covers packets placed by name.
                                            tireloc=1;
                                            rdraw.setfoundtire(0,true);
                                            rdraw.setvalues(0,spres,stemp,sinfo,sbatt,saccl,stime,scntr,tirecol,alert);
                                            col=4;
                                        } else {
                                            if(macnam.equals("NXPTPMRF")) {
                                                tireloc=2;
                                                rdraw.setfoundtire(1,true);
                                                rdraw.setvalues(1,spres,stemp,sinfo,sbatt,saccl,stime,scntr,tirecol,alert);
                                                col=3;
                                            } else {
                                                if(macnam.equals("NXPTPMLR")) {
                                                    tireloc=3;
                                                    rdraw.setfoundtire(2,true);
                                                    rdraw.setvalues(2,spres,stemp,sinfo,sbatt,saccl,stime,scntr,tirecol,alert);
                                                    col=2;
                                                } else {
                                                    if(macnam.equals("NXPTPMRR")) {
                                                        tireloc=4;
                                                        rdraw.setfoundtire(3,true);
                                                        rdraw.setvalues(3,spres,stemp,sinfo,sbatt,saccl,stime,scntr,tirecol,alert);
                                                        col=0;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Remember which device serves each tire position
                    if(tireloc==0xFF) {
                        // tireindex maps tire positions 0..3 to slots in the bd* arrays, and a
                        // 0xFF packet points all four at the same slot.
                        tireindex[3]=tireindex[2]=tireindex[1]=tireindex[0]=nbd;
                        // A 0xFF packet makes all four positions connect to the same slot.
                        Log.d("tpms1", String.format("tireloc=%d ndev=%d",tireloc,nbd));
                    } else {
                        // A tireloc outside 1..4, meaning a name with no known ending, leaves
                        // tireindex unchanged.
                        if(tireloc>0 && tireloc<5) {
                            tireindex[tireloc - 1] = nbd;
                            Log.d("tpms1", String.format("tireloc=%d ndev=%d",tireloc,nbd));
                        }
                    }
                }
            }


            //////////////////////////////////////////////////////////////////////////////////////////
            // Populate log with formatted info
            if(advfilter==1) {
                // With advfilter 1, col 9 becomes 2 and any per-tire value becomes 4, so the log
                // shows only two values.
                if(col==9) {
                    col=2;
                } else {
                    col=4;
                }
            }
            // The log is built only when not frozen, but the tire values above were already pushed
            // either way.
            if(freeze==0) {
                if(showrssi) {
                    Calendar today=Calendar.getInstance();
                    // The prefix is two spaces, invalid/total, then a time stamp written as
                    // two-digit year, month and day, an underscore, then
                    // hours:minutes:seconds.milliseconds.
                    String s1="  " + String.format("%d/%d",totaladv-validadv,totaladv)+
                            " " + String.format("%02d",today.get(Calendar.YEAR)-2000) +
                            String.format("%02d",today.get(Calendar.MONTH)+1) +
                            String.format("%02d",today.get(Calendar.DAY_OF_MONTH)) + "_" +
                            String.format("%02d",today.get(Calendar.HOUR_OF_DAY)) + ":" +
                            String.format("%02d",today.get(Calendar.MINUTE)) + ":" +
                            String.format("%02d",today.get(Calendar.SECOND)) + "." +
                            String.format("%03d",today.get(Calendar.MILLISECOND));
                    // Drops the first five characters of advpkt, which are bytes 31 and 32 with
                    // their separating space, and strips all whitespace. A dump of five characters
                    // or fewer leaves the payload part empty.
                    advpkt=(advpkt.length()>5 ? advpkt.substring(5) : "").replaceAll("\\s+","")+
                            String.format(" %3ddBm",rssi) + s1;
                }
                // && binds tighter than ||, so this reads as (name matches and advfilter 0) or
                // advfilter 1. macnam cannot be null here because of the early return.
                if(macnam.length()>0  && macnam.contains(brdnamflt) && advfilter==0 || advfilter==1) {
                    rdraw.updatelogcol(advpkt + " " + macnam, col);
                }
            }
            // postInvalidate is used because it is valid from any thread.
            rdraw.postInvalidate();
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are not expected with these settings. Both this and onScanFailed only
            // log a line.
            UpdateLog("BatchScanResults");
        }
        @Override
        public void onScanFailed(int errorCode) {
            UpdateLog("Scan Failed");
        }
    };



    /**
     * Each GATT event only stores a flag or a value that ReadWriteThread polls, so the callback
     * thread never waits.
     */
    private BluetoothGattCallback gattcallback =  new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only the connected and disconnected states set flags. Any other state is only logged
            // and leaves Step1_Connect waiting.
            switch(newState) {
                case BluetoothProfile.STATE_CONNECTED: {
                    Log.d("tpms1", "  gattCallback: STATE_CONNECTED");
                    UpdateLog("  Connected.");
                    fconnected = true;
                } break;
                case BluetoothProfile.STATE_DISCONNECTED: {
                    Log.d("tpms1", "  gattCallback: STATE_DISCONNECTED");
                    UpdateLog("  Disconnected.");
                    fdisconnected = true;
                } break;
                default: {
                    Log.d("tpms1", "  gattCallback: STATE_OTHER");
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The list is stored before the flag is set, so when Step2 sees fservices, lblegs is
            // already filled.
            lblegs = gatt.getServices();
            fservices = true;
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Either this flag or fcharchgd ends the read waits, so a notification arriving during
            // a read also ends the wait. The value is then taken from the characteristic object.
            fcharread = true;
            Log.d("tpms1","fcharread");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            fcharchgd = true;
            Log.d("tpms1","fcharchgd");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Ends the wait in ToggleNotif after the descriptor write.
            fdescwrit = true;
            Log.d("tpms1","fdescwrit");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // The RSSI goes to rdraw and is kept in grssi for command 4.
            rdraw.setrssi(rssi);
            grssi=rssi;
        }
    };





    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature must come before any content is set, which Android enforces, so the
        // window flags are applied first.
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Keep screen always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Sampled after the landscape request. It decides whether this pass sets up the view and
        // whether onResume may scan.
        ori=getResources().getConfiguration().orientation;
        // rdraw must exist before InitVariables, CheckPermissions and CheckforBLEhardware, because
        // all three call into it.
        rdraw=new RDraw(this);


        // Initialize global variables, enables, etc.
        InitVariables();
        // Permission and hardware checks run whatever the orientation. Only the view setup below
        // depends on it.
        CheckPermissions();
        CheckforBLEhardware();
        // InitVariables has already allocated the coefficient arrays that LoadTable fills, so that
        // order must stay.
        if(ori== Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(rdraw);
            // AddButtons registers the buttons and AddTouch attaches the handler. Both need rdraw
            // set as the content view first.
            LoadTable();
            AddButtons();
            AddTouch();
        }
    }



    // Initialize global variables, enables, etc.
    private void InitVariables() {
        int j,k;
        // The coefficient arrays are sized from table, header row included, so adding a row to
        // table grows them too.
        final int maxtable = table.length;
        pa = new double[maxtable];
        pb = new double[maxtable];
        ta = new double[maxtable];
        tb = new double[maxtable];
        ba = new double[maxtable];
        bb = new double[maxtable];
        za = new double[maxtable];
        zb = new double[maxtable];
        xa = new double[maxtable];
        xb = new double[maxtable];

        // All device-table arrays share maxdevices, so slot nbd indexes each of them.
        bddev = new BluetoothDevice[maxdevices];
        bdadr = new String[maxdevices];
        bdnam = new String[maxdevices];
        bdval = new int[maxdevices];
        blesrv = new BluetoothGattService[maxdevices][maxservices];
        blewch = new BluetoothGattCharacteristic[maxdevices][maxservices][maxcharacteristics];
        blerch = new BluetoothGattCharacteristic[maxdevices][maxservices][maxcharacteristics];
        selsrv = new int[maxdevices];
        selwch = new int[maxdevices][maxservices];
        selrch = new int[maxdevices][maxservices];

        bdtim = new long[maxdevices];
        // Every per-device array entry starts as null or -1.
        for(int i=0;i<maxdevices;i++) {
            selsrv[i]=-1;
            for(j=0;j<maxservices;j++) {
                blesrv[i][j]=null;
                selwch[i][j]=-1;
                selrch[i][j]=-1;
                for(k=0;k<maxcharacteristics;k++) {
                    blewch[i][j][k]=null;
                    blerch[i][j][k]=null;
                }
            }
        }
        // Low latency keeps the gap between advertisements, and so the ms values shown per tire,
        // as short as the scanner allows.
        rsettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        rfilters = new ArrayList<>();
        freeze=0;
        advfilter=0;
        showrssi=false;
        notifon=false;
        // tireindex starts all 0. A position is only tappable after setfoundtire, which comes
        // together with the write to tireindex.
        tireindex = new int[8];
        forcedisconnect=false;
        validadv=0;
        totaladv=0;
        grssi=0;
        priortotest=0;
        // The four UUID strings are handed to rdraw.
        rdraw.setuuids(ubles_srvuuid,ubles_rchuuid,ubles_wchuuid,ubles_dscuuid);
    }



    // Load contents of pre-defined table into arrays
    private void LoadTable() {
        // Row table[i+1] is stored at index i, which skips the header, so the row labelled n lands
        // at index n. Ten values per row: the first nine end at commas and the last is parsed from
        // what is left.
        for(int i=0;i<table.length-1;i++) {
            String s;
            int p;
            // substring(2) removes the two-character n column, e.g. " 6" or "10". For row 6 this
            // gives pa[6] = 1.5717092338 and pb[6] = -62.625.
            s=table[i+1].substring(2);
            p=s.indexOf(',');  pa[i]=Double.parseDouble(s.substring(0,p).trim());  s=s.substring(p+1);
            p=s.indexOf(',');  pb[i]=Double.parseDouble(s.substring(0,p).trim());  s=s.substring(p+1);
            p=s.indexOf(',');  ta[i]=Double.parseDouble(s.substring(0,p).trim());  s=s.substring(p+1);
            p=s.indexOf(',');  tb[i]=Double.parseDouble(s.substring(0,p).trim());  s=s.substring(p+1);
            p=s.indexOf(',');  ba[i]=Double.parseDouble(s.substring(0,p).trim());  s=s.substring(p+1);
            p=s.indexOf(',');  bb[i]=Double.parseDouble(s.substring(0,p).trim());  s=s.substring(p+1);
            p=s.indexOf(',');  za[i]=Double.parseDouble(s.substring(0,p).trim());  s=s.substring(p+1);
            p=s.indexOf(',');  zb[i]=Double.parseDouble(s.substring(0,p).trim());  s=s.substring(p+1);
            p=s.indexOf(',');  xa[i]=Double.parseDouble(s.substring(0,p).trim());  s=s.substring(p+1);
            // A malformed value makes Double.parseDouble throw, which ends onCreate.
            xb[i]=Double.parseDouble(s.trim());
        }
    }



    @Override
    public void onPause() {
        super.onPause();
        Log.d("tpms1",String.format("onPause ori=%d",ori));

        // runthreads is cleared first so the worker's waits stop at their next check while the
        // scan and GATT are torn down.
        runthreads=false;
        BLEscan_stop();
        // Disconnects and closes the open GATT. blegat is then nulled so later calls see no open
        // connection, and the worker thread's calls check for null before using it.
        if (blegat != null) {
            // Disconnect is requested and then close is called at once, without waiting for the
            // disconnect callback.
            blegat.disconnect();
            if (blegat != null) blegat.close();
            blegat = null;
        }
    }



    @Override
    public void onResume() {
        super.onResume();
        Log.d("tpms1",String.format("onResume ori=%d",ori));
        // If the view was not set up, or BLE is missing, this returns before btadp is used and
        // runthreads stays false.
        if(ori!=Configuration.ORIENTATION_LANDSCAPE || !BLEhw) return;
        // When Bluetooth is off, the enable request is made and no scan starts here. Scanning
        // waits for a later onResume that finds the adapter enabled.
        if (!btadp.isEnabled()) {
            BT_on();
            UpdateLogCol("BT is off.",4);
        } else {
            UpdateLogCol("BT is on.",4);
            BLEscan_start();
        }
        // Set after scanning starts, so the worker threads started by taps can run.
        runthreads=true;
    }



    @Override
    public void onBackPressed() {
        // Back first closes the about panel, if it is showing, without changing the screen.
        if(rdraw.getshowabout()) {
            rdraw.toggleshowabout();
            Log.d("tpms1","BACK: toggleshowabout");
        } else {
            // Back walks the screens: 30 returns to 20, the session screens 20..22 and 25 ask the
            // worker thread to disconnect, 0 closes the app, and any other screen goes to 0.
            if (rdraw.getgui() == 30) {
                // Screen 30 returns to 20 but does not clear forcedisconnect, so the session keeps
                // running.
                rdraw.setgui(20);
            } else {
                // On session screens, Back only raises forcedisconnect. The worker then leaves its
                // loop, disconnects and calls ResumeMainScreen, which sets screen 0.
                if (rdraw.getgui() >= 20 && rdraw.getgui() <= 25) {
                    forcedisconnect = true;
                    Log.d("tpms1", "BACK: forcedisconnect");
                } else {
                    if (rdraw.getgui() == 0) {
                        finish();
                    } else {
                        rdraw.setgui(0);
                        Log.d("tpms1", "BACK: setgui0");
                    }
                }
            }
        }
        // Any waiting command is dropped, which also stops command 4 from repeating.
        nxpgo=0;
        nxpfct=0;
        rdraw.invalidate();
    }



    // Runtime permissions are required from API 23 on
    private void CheckPermissions() {
        UpdateLog(String.format("This Android device is running API %d.",Build.VERSION.SDK_INT));
        // Runtime permissions apply only from API 23 on. Older systems grant them at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int needperm=0;
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                needperm=needperm|1;
            }
            // needperm is a bit mask with bit 0 for fine location. The answer arrives in
            // onRequestPermissionsResult.
            if(needperm==1) requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, reqcodeperm);
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean aok=true;
        if (requestCode == reqcodeperm) {
            // An empty result array, as well as any denied entry, is treated as a refusal and
            // closes the app.
            if (grantResults.length == 0) {
                aok=false;
            } else {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) aok=false;
                }
            }
            if(aok) {
                Toast.makeText(this,"Thanks",Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this,"App cannot run without permissions. Sorry.",Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }



    // Checking hardware capability for BLE
    private void CheckforBLEhardware() {
        // Both flags start false, so if the feature or the adapter is missing, nothing later tries
        // to scan.
        BLEhw=false;
        BLEscanning=false;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            UpdateLog("This device does not support BLE!");
        } else {
            // btmgr and btadp are set only on devices with the BLE feature.
            btmgr = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            btadp = btmgr.getAdapter();
            if (btadp==null) {
                UpdateLog("No adapter found");
            } else {
                BLEhw=true;
            }
        }
    }



    // Adding regular buttons
    private void AddButtons() {
        // regular buttons
        rdraw.addregbutton(0,2230, 30,300,100,1,50,0x0F,90,-35, "Exit");
        // The first argument is the id the touch handler compares with testregbuttons: 0..2 on
        // screen 10, 4..9 on session screens, 10 on screen 30, 20..28 on 25 and 40..44 on 40. The
        // label of button 2 is swapped between "RSSI on" and "RSSI off".
        rdraw.addregbutton(1,1450,30,300,100,1,50,0x0B,30,-35,"Freeze");
        rdraw.addregbutton(2,1850,30,300,100,1,50,0x07,30,-35,"RSSI on ");

        rdraw.addregbutton(4, 100, 1100, 450, 125, 1, 50, 0x03, 30, -35, "Refresh");
        rdraw.addregbutton(5, 100, 1275, 450, 125, 1, 50, 0x07, 30, -35, "Set Notif On");
        rdraw.addregbutton(6, 650, 1100, 450, 125, 1, 50, 0x10, 30, -35, "Clear Error");
        rdraw.addregbutton(7, 650, 1275, 450, 125, 1, 50, 0x10, 30, -35, "Test");
        rdraw.addregbutton(8, 1500, 1275, 450, 125, 1, 50, 0x0D, 30, -35, "Show Info");
        rdraw.addregbutton(9, 2050, 1275, 450, 125, 1, 50, 0x0F, 30, -35, "Exit");
        rdraw.addregbutton(10, 2050, 30, 450, 125, 1, 50, 0x0D, 30, -35, "Gauges");

        // Each test label shows the matching testbtn value in hex, so these buttons show exactly
        // what a tap on screen 25 will write.
        rdraw.addregbutton(20, 100, 300, 850, 200, 1, 70, 0x10, 30, -75, String.format("Test 1: 0x%08X",testbtn[0]));
        rdraw.addregbutton(21, 100, 550, 850, 200, 1, 70, 0x10, 30, -75, String.format("Test 2: 0x%08X",testbtn[1]));
        rdraw.addregbutton(22, 100, 800, 850, 200, 1, 70, 0x10, 30, -75, String.format("Test 3: 0x%08X",testbtn[2]));
        rdraw.addregbutton(23, 100, 1050, 850, 200, 1, 70, 0x10, 30, -75, String.format("Test 4: 0x%08X",testbtn[3]));
        rdraw.addregbutton(24, 1200,300,850,200,1,70,0x10,30,-75, String.format("Test 5: 0x%08X",testbtn[4]));
        rdraw.addregbutton(25, 1200,550,850,200,1,70,0x10,30,-75, String.format("Test 6: 0x%08X",testbtn[5]));
        rdraw.addregbutton(26, 1200,800,850,200,1,70,0x10,30,-75, String.format("Test 7: 0x%08X",testbtn[6]));
        rdraw.addregbutton(27, 1200, 1050,850,200,1,70,0x10,30,-75, String.format("Test 8: 0x%08X",testbtn[7]));
        rdraw.addregbutton(28, 2000,100,450,125,1,50,0x0F,30,-35,"Cancel");

        // Screen 40 buttons only lead to a "not implemented" toast in the touch handler.
        rdraw.addregbutton(40, 100,300,590,125,1,50,0x10,30,-35,"Data Size");
        rdraw.addregbutton(41, 100,500,590,125,1,50,0x03,30,-35,"Tire Localization");
        rdraw.addregbutton(42, 100,700,590,125,1,50,0x07,30,-35,"Phone Lat/Lon");
        rdraw.addregbutton(43, 100,900,590,125,1,50,0x0D,30,-35,"Save Phone Data");
        rdraw.addregbutton(44, 100,1100,590,125,1,50,0x05,30,-35,"Push Data to Cloud");

        // radio buttons
        rdraw.addradgroup(0,700,75,500,0,1,60,40,30,4,0,0,2,2,1,-650,30,70,20, "Advertising:");
        // Radio group 0 has two choices. Index 0 is preselected to match advfilter 0 from
        // InitVariables.
        rdraw.addradbutton(0,0,"NXPTPM only");
        rdraw.addradbutton(0,1,"All");
        rdraw.selradbutton(0,0);
    }



    private void AddTouch() {
        // One handler serves every screen, branching on rdraw.getgui(). Taps act on finger-up
        // only, and each event ends with invalidate.
        rdraw.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                float mx=0, my=0;
                int mtn;
                int selreg, selrad, selunit;

                mx=e.getX();
                my=e.getY();
                int gui=rdraw.getgui();
                // Down and up are reported to rdraw as 1 and 2. Moves give 0 and are not reported.
                if(e.getAction()== MotionEvent.ACTION_DOWN) {
                    mtn=1;
                } else {
                    if(e.getAction()== MotionEvent.ACTION_UP) {
                        mtn=2;
                    } else {
                        mtn=0;
                    }
                }
                if(mtn>0) rdraw.setmtn(mtn);
                // Button hits are tested on every event but used only on finger-up.
                selreg=rdraw.testregbuttons(mx, my);
                if(mtn==2) {
                    if(gui==0) {
                        selunit=rdraw.testunit(mx,my);
                        // Screen 0 regions from rdraw.testunit: 0..5 choose the main view, 6 opens
                        // log screen 10, 7 opens menu screen 40, 8 toggles the about panel, and
                        // 10..13 are tire positions 0..3.
                        if(selunit>=0 && selunit<=5) {
                            rdraw.setmainview(selunit);
                        } else {
                            if(selunit==6) {
                                rdraw.setgui(10);
                            } else {
                                if(selunit==7) {
                                    rdraw.setgui(40);
                                } else {
                                    // While the about panel shows, any tap outside regions 0..7
                                    // closes it instead of selecting a tire.
                                    if(selunit==8 || rdraw.getshowabout()) {
                                        rdraw.toggleshowabout();
                                    } else {
                                        if(selunit>=10 && selunit<=13 && !rdraw.getshowabout()) {
                                            // Only a position marked found starts a session. Its
                                            // slot comes from tireindex, e.g. region 12 is
                                            // position 2 and uses tireindex[2].
                                            if (rdraw.getfoundtire(selunit - 10)) {
                                                int tire = tireindex[selunit - 10];
                                                rdraw.settire(selunit - 10);
                                                Log.d("tpms1", "Connecting to tire " + bdnam[tire]);
                                                rdraw.setshow1of3(1);
                                                rdraw.setregbuttontxt(8, "Show Info");
                                                rdraw.setgui(20);
                                                // Command 1 is queued before the thread starts, so
                                                // the session's first pass writes nxpval and reads
                                                // the reply.
                                                nxpfct=1;
                                                nxpval=0x12345678;
                                                nxpgo=1;
                                                // A new thread per tap. Nothing here prevents a
                                                // second tap from starting another while the screen
                                                // still reads 0.
                                                ReadWriteThread rwt = new ReadWriteThread(tire);
                                                rwt.start();
                                            } else {
                                                Log.d("tpms1", "Tire does not exist");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if(gui==10) {
                            selrad = rdraw.testradbuttons(mx, my);
                            // Switching the filter clears the log so lines from the two modes do
                            // not mix.
                            if (selrad == 0) {
                                rdraw.selradbutton(0, 0);
                                rdraw.clrlog();
                                advfilter = 0;
                            }
                            if (selrad == 1) {
                                rdraw.selradbutton(0, 1);
                                rdraw.clrlog();
                                advfilter = 1;
                            }
                            // Button 0 leaves the log screen. Button 1 toggles freeze and button 2
                            // toggles showrssi, each with its label swapped.
                            if (selreg == 0) {
                                rdraw.setgui(0);
                            } else {
                                if (selreg == 1) {
                                    if (freeze == 0) {
                                        rdraw.setregbuttontxt(1, "Unfreeze");
                                        freeze = 1;
                                    } else {
                                        rdraw.setregbuttontxt(1, "Freeze");
                                        freeze = 0;
                                    }
                                } else {
                                    if (selreg == 2) {
                                        if (showrssi) {
                                            rdraw.setregbuttontxt(2, "RSSI on");
                                            showrssi = false;
                                        } else {
                                            rdraw.setregbuttontxt(2, "RSSI off");
                                            showrssi = true;
                                        }
                                    }
                                }
                            }
                        } else {
                            // Session screens 20..22 share one set of buttons. Each command button
                            // sets nxpfct and nxpval before nxpgo, and the worker acts once it
                            // sees nxpgo 1.
                            if(gui>=20 && gui<=22) {
                                // if user Refresh Parametrs
                                if(selreg==4) {
                                    // Refresh is command 1 (write then read), Notif is command 3,
                                    // and Clear Error is command 2 (write only) with its own
                                    // value.
                                    nxpfct=1;
                                    nxpval=0x12345678;
                                    nxpgo=1;
                                } else {
                                    if(selreg==5) {
                                        nxpfct=3;
                                        nxpval=0x12345678;
                                        nxpgo=1;
                                    } else {
                                        if(selreg==6) {
                                            nxpfct=2;
                                            nxpval=0x12345679;
                                            nxpgo=1;
                                        } else {
                                            if(selreg==7) {
                                                // Test opens the picker and remembers the current
                                                // screen for the way back.
                                                rdraw.setgui(25);
                                                priortotest=gui;
                                            } else {
                                                if(selreg==8) {
                                                    // Show Info cycles show1of3 through 1, 2, 3 and the
                                                    // screens through 20, 21, 22 and back. The label
                                                    // names the next view.
                                                    if(rdraw.getshow1of3()==1) {
                                                        rdraw.setshow1of3(2);
                                                        rdraw.setregbuttontxt(8, "Show BLE");
                                                        rdraw.setgui(21);
                                                    } else {
                                                        if(rdraw.getshow1of3()==2) {
                                                            rdraw.setshow1of3(3);
                                                            rdraw.setregbuttontxt(8,"Show Gauges");
                                                            rdraw.setgui(22);
                                                        } else {
                                                            if(rdraw.getshow1of3()==3) {
                                                                rdraw.setshow1of3(1);
                                                                rdraw.setregbuttontxt(8, "Show Info");
                                                                rdraw.setgui(20);
                                                            }
                                                        }
                                                    }
                                                    Log.d("tpms1",String.format("getshow=%d  getgui=%d",rdraw.getshow1of3(),rdraw.getgui()));
                                                } else {
                                                    if (selreg == 9) {
                                                        // nxpgo 2 ends the worker's main loop, which then
                                                        // turns notifications off and disconnects.
                                                        nxpgo = 2;
                                                    } else {
                                                        // Region 15 opens screen 30 and starts command 4,
                                                        // which repeats until button 10 clears nxpgo.
                                                        if (rdraw.testgeo(mx,my)==15) {
                                                            rdraw.setgui(30);
                                                            rdraw.resetminmaxrssidelay();
                                                            nxpfct = 4;
                                                            nxpgo = 1;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (gui==25) {
                                    // On screen 25 any tap returns to the saved screen. Only
                                    // buttons 20..27 queue a write, e.g. button 23 sends
                                    // testbtn[3].
                                    if(selreg>=20 && selreg<=27) {
                                        nxpfct = 1;
                                        nxpval = testbtn[selreg - 20];
                                        nxpgo=1;
                                    }
                                    rdraw.setgui(priortotest);
                                } else {
                                    if (gui==30) {
                                        // Button 10 returns to screen 20 and stops the repeating
                                        // command 4.
                                        if (selreg == 10) {
                                            rdraw.setgui(20);
                                            nxpgo=0;
                                            nxpfct=0;
                                        }
                                    } else {
                                        if (gui==40) {
                                            // Any tap on screen 40 returns to screen 0. Ids 40 and
                                            // up first show a toast.
                                            if(selreg>=40) Toast.makeText(getBaseContext(),"Sorry. Not implemented yet.",Toast.LENGTH_SHORT).show();
                                            rdraw.setgui(0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Returning true keeps the following events of the gesture, including the
                // finger-up, coming to this handler.
                rdraw.invalidate();
                return true;
            }
        });
    }



    /**
     * Sends text to logcat and the rdraw log. It uses postInvalidate so the scan callback and the
     * worker thread can call it too.
     */
    private void UpdateLog(String s) {
        Log.d("tpms1",s);
        rdraw.updatelog(s);
        rdraw.postInvalidate();
    }



    /**
     * Same as UpdateLog, but with a col value for updatelogcol.
     */
    private void UpdateLogCol(String s,int c) {
        Log.d("tpms1",s);
        rdraw.updatelogcol(s,c);
        rdraw.postInvalidate();
    }



    // Bluetooth activation
    private void BT_on() {
        // The answer comes back in onActivityResult with reqcodebt.
        Intent ienablebt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The answer comes back in onActivityResult. Scanning is not started from there.
        startActivityForResult(ienablebt, reqcodebt);
    }



    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refusing to turn Bluetooth on closes the app. Agreeing does nothing here, and the scan
        // starts from onResume.
        if (requestCode == reqcodebt) {
            if (resultCode != RESULT_OK) {
                Toast.makeText(this,"App cannot run without BLE. Sorry.",Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }



    private void BLEscan_stop() {
        // Does nothing when no scan is running, so onPause and the worker can both call it.
        if(BLEscanning) {
            BLEscanning=false;
            blescn.stopScan(lescancb);
            UpdateLog("Scan stopped.");
        }
    }



    private void BLEscan_start() {
        // A second start only logs. The running scan keeps its callback.
        if(BLEscanning) {
            UpdateLog("scan already in progress...");
        } else {
            BLEscanning = true;
            UpdateLog("Running BLE scan with filter=["+brdnamflt+"]...");
            // The scanner is fetched on each start. BLEscan_stop reuses this instance.
            blescn = btadp.getBluetoothLeScanner();
            // The log message names brdnamflt, but rfilters is empty, so name filtering happens
            // only in onScanResult.
            blescn.startScan(rfilters, rsettings, lescancb);
        }
    }



    /**
     * Shared by the advertisement and GATT paths. It returns (x - offset[dev]) * scale[dev] for
     * dev 1..21 and 0.0 for anything else, including dev 0, so row 0 of the table is never used
     * here.
     */
    private double GetScaledVal(int dev, int x, final double[] scale, final double[] offset) {
        double v=0;

        if(dev>=1 && dev<=21) {
            v=(x - offset[dev]) * scale[dev];
        }
        return v;
    }



    private void BLEgat_cleanup() {
        // close frees the handle without asking for a disconnect. Callers that want a clean
        // disconnect call disconnect first.
        if(blegat!=null) {
            blegat.close();
            blegat=null;
        }
    }



    private void BLEgat_connect(final BluetoothDevice device) {
        // A handle still open is closed, with a one-second pause before connecting again.
        if(blegat!=null) {
            BLEgat_cleanup();
            Log.d("tpms1","***ERROR***: connecttodevice() with blegat!=null");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        // autoConnect true asks the platform to connect whenever the device is in range instead of
        // trying once. Step1_Connect bounds the wait at about 25 s.
        blegat = device.connectGatt(this,true,gattcallback);
    }



    /**
     * One session with one sensor, run off the UI thread: connect, discover, then serve commands
     * until Exit, Back or pause. Every blocking wait polls a flag set by gattcallback.
     */
    public class ReadWriteThread extends Thread {
        /**
         * The size of readbuf. Bytes of a read beyond 50 are not copied.
         */
        private final int maxread=50;
        private BluetoothDevice localbd;
        private int localnbd;
        private BluetoothGattService foundsrv;
        private BluetoothGattCharacteristic foundwch;
        private BluetoothGattCharacteristic foundrch;
        private BluetoothGattDescriptor founddsc;
        private byte[] readbuf;
        private int readlen;
        private int timeout;
        private long tnow;
        private long tread;
        private long tgeo0;
        private long tgeo1;

        /**
         * Runs on the UI thread. It captures the device from slot nbd and clears forcedisconnect
         * so an earlier Back cannot end this new session.
         */
        public ReadWriteThread(int nbd) {
            localbd=bddev[nbd];
            localnbd=nbd;
            readbuf=new byte[maxread];
            readlen=0;
            // tread starts now, so the time since the last read counts from the tap until the
            // first BLE_Read.
            tnow=tread=System.nanoTime();
            forcedisconnect=false;
        }



        private boolean Step1_Connect() {
            boolean connected;
            // ok reports only whether Back was pressed. The result needs both ok and a connection.
            boolean ok=false;
            UpdateLog("ReadWriteThread - connecting to "+bdadr[localnbd]);
            // Both flags are cleared before connecting so the wait below sees only this attempt's
            // result.
            fdisconnected=false;
            fconnected=false;
            timeout=0;
            BLEgat_connect(localbd);
            // Ends on connect, disconnect, pause or about 25 s (250 × 100 ms).
            while(runthreads && !fconnected && !fdisconnected && timeout<timeout_conn) {
                try {
                    timeout++;
                    sleep(100);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            // Earlier device info is cleared and the name and address are shown even if the
            // connect failed.
            rdraw.clrble2axx();
            rdraw.setnamemac(bdnam[localnbd],bdadr[localnbd]);
            connected=fconnected;
            if(!forcedisconnect) {
                ok=true;
            }
            // & on booleans evaluates both sides, which gives the same result as && here.
            return ok&connected;
        }



        private boolean Step2_ProcessServicesCharacteristicsDescriptors() {
            boolean ok;
            boolean foundall;
            // All four found* fields are reset so a failed search cannot reuse results from an
            // earlier session.
            fservices=false;
            foundsrv=null;
            foundwch=null;
            foundrch=null;
            founddsc=null;
            timeout=0;
            // If blegat is null there is no request, and the wait runs to its timeout.
            if(blegat!=null) blegat.discoverServices();
            while(runthreads && !fservices && timeout<timeout_srvc) {
                try {
                    timeout++;
                    sleep(100);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            // A timeout or pause returns false, and run then disconnects.
            if(!fservices) {
                return false;
            }
            // Walks every service and characteristic. If a UUID occurs more than once, the last
            // match wins.
            for(int xSRV_index=0;xSRV_index<lblegs.size();xSRV_index++) {
                BluetoothGattService xSRV = lblegs.get(xSRV_index);
                if(xSRV!=null) Log.d("tpms1","SRV="+xSRV.getUuid().toString());
                if(xSRV.getUuid().toString().equals(ubles_srvuuid)) {
                    foundsrv=xSRV;
                }
                lblegc = xSRV.getCharacteristics();
                for(int xCH_index=0;xCH_index<lblegc.size();xCH_index++) {
                    BluetoothGattCharacteristic xCH = lblegc.get(xCH_index);
                    if(xCH!=null) Log.d("tpms1","  xCH="+xCH.getUuid().toString());
                    if(xCH.getUuid().toString().equals(ubles_wchuuid)) {
                        foundwch=xCH;
                    }
                    if(xCH.getUuid().toString().equals(ubles_rchuuid)) {
                        foundrch=xCH;
                    }
                    // Each characteristic also goes through ExtractBLEinfo, whose read can block
                    // up to about 25 s, so discovery time grows with the number of info
                    // characteristics found.
                    ExtractBLEinfo(xSRV,xCH);
                    lblegd=xCH.getDescriptors();
                    for(int xDSC_index=0;xDSC_index<lblegd.size();xDSC_index++) {
                        BluetoothGattDescriptor xDSC = lblegd.get(xDSC_index);
                        if(xDSC!=null) Log.d("tpms1","    DSC="+xDSC.getUuid().toString());
                        // The descriptor counts only when it sits under the read characteristic.
                        if(xCH.getUuid().toString().equals(ubles_rchuuid)) {
                            if(xDSC.getUuid().toString().equals(ubles_dscuuid)) {
                                founddsc=xDSC;
                            }
                        }
                    }
                }
            }
            ok=foundsrv!=null;
            // All four must be found, and Back must not have been pressed.
            foundall=foundwch!=null&ok&foundrch!=null&founddsc!=null;
            if(!forcedisconnect&foundall) {
                return true;
            }
            return false;
        }



        private void ExtractBLEinfo(BluetoothGattService xSRV, BluetoothGattCharacteristic xCH) {
            // Characteristics are matched by the UUID prefixes of their service and
            // characteristic. Each match is read with QuickRead and sent to its own rdraw setter.
            // Others are skipped.
            String svc;
            String chr;
            String str;
            svc=xSRV.getUuid().toString();
            chr=xCH.getUuid().toString();
            if(svc.contains("00001800-") && chr.contains("00002a00-")) {
                str=QuickRead(xSRV,xCH);
                rdraw.setble2a00(str);
            } else {
                if(svc.contains("0000180f-") && chr.contains("00002a19-")) {
                    str=QuickRead(xSRV,xCH);
                    rdraw.setble2a19(str);
                } else {
                    if(svc.contains("0000180a-") && chr.contains("00002a29-")) {
                        str=QuickRead(xSRV,xCH);
                        rdraw.setble2a29(str);
                    } else {
                        if(svc.contains("0000180a-") && chr.contains("00002a24-")) {
                            str=QuickRead(xSRV,xCH);
                            rdraw.setble2a24(str);
                        } else {
                            if(svc.contains("0000180a-") && chr.contains("00002a25-")) {
                                str=QuickRead(xSRV,xCH);
                                rdraw.setble2a25(str);
                            } else {
                                if(svc.contains("0000180a-") && chr.contains("00002a26-")) {
                                    str=QuickRead(xSRV,xCH);
                                    rdraw.setble2a26(str);
                                } else {
                                    if(svc.contains("0000180a-") && chr.contains("00002a27-")) {
                                        str=QuickRead(xSRV,xCH);
                                        rdraw.setble2a27(str);
                                    } else {
                                        if(svc.contains("0000180a-") && chr.contains("00002a28-")) {
                                            str=QuickRead(xSRV,xCH);
                                            rdraw.setble2a28(str);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }



        private String QuickRead(BluetoothGattService xSRV, BluetoothGattCharacteristic xCH) {
            boolean aok;
            String s;
            // Both flags are cleared before the request, because either one ends the wait.
            fcharchgd=false;
            fcharread=false;
            s="QRerror";
            // If the request fails, there is no wait and "QRerror" is returned.
            aok=blegat!=null && blegat.readCharacteristic(xCH);
            if(!aok) {
                Log.d("tpms1","WHY DID THIS FAIL?");
            } else {
                timeout=0;
                while(runthreads && !fcharread && !fcharchgd && timeout<timeout_charread) {
                    try {
                        timeout++;
                        sleep(100);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
                // After a timeout the text stays "QRerror". A null value leaves an empty string.
                if(!fcharread && !fcharchgd) {
                    Log.d("tpms1","READ failed");
                } else {
                    byte[] value = xCH.getValue();
                    if(value==null) {
                        Log.d("tpms1","TpmsDebug value=null xSRV="+xSRV);
                    } else {
                        int len=value.length;
                        s = "";
                        // For 2a19 the first byte is shown as a signed number with %, e.g. 0x5A
                        // gives "90%" and 0xC8 gives "-56%". For other characteristics only bytes
                        // of 0x20 and up are kept as characters, and since Java bytes are signed,
                        // 0x80..0xFF are dropped as well.
                        if(xCH.getUuid().toString().contains("00002a19")) {
                            s=String.format("%d%%", value[0]);
                        } else {
                            for(int i=0;i<len;i++) {
                                if(value[i]>=0x20) s=s+String.format("%c",value[i]);
                            }
                        }
                    }
                    Log.d("tpms1","QUICK_READ="+s);
                }
            }
            return s;
        }



        private int BLE_Read() {
            int len=0;
            // tread marks the last read for the dtms shown while idle. tgeo0 starts the delay
            // measured for command 4.
            tread=System.nanoTime();
            fcharchgd=false;
            fcharread=false;
            tgeo0=System.nanoTime();
            // The read and the RSSI request are made back to back. The RSSI answer arrives through
            // onReadRemoteRssi and is not waited for.
            boolean aok=blegat!=null && blegat.readCharacteristic(foundrch);
            if(!aok) {
                Log.d("tpms1", "WHY DID THIS FAIL?");
            }
            if(blegat!=null && blegat.readRemoteRssi()) {
                Log.d("tpms1","rssi requested");
            } else {
                Log.d("tpms1","rssi request FAILED");
            }

            // readlen is zeroed before waiting so a failed read does not report the previous
            // length.
            timeout=0;
            readlen=0;
            while(runthreads && !fcharread && !fcharchgd && timeout<timeout_charread) {
                try {
                    timeout++;
                    sleep(100);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            if (!fcharread && !fcharchgd) {
                Log.d("tpms1", "READ failed");
            } else {
                // tgeo1 is set only on success. After a failed read, command 4 measures from the
                // new tgeo0 to the previous tgeo1.
                tgeo1=System.nanoTime();
                String s;
                byte[] value = foundrch.getValue();
                if(value==null) {
                    Log.d("tpms1", "READ null array");
                } else {
                    // readlen is the full value length, even above 50, but only the first 50 bytes
                    // reach readbuf.
                    readlen = value.length;
                    s = String.format("READ len=0x%02X ",readlen);
                    for (int i = 0; i < readlen; i++) {
                        s = s + String.format("%02X ", value[i]);
                        if (i < readbuf.length) readbuf[i] = value[i];
                    }
                    Log.d("tpms1", s);
                    return readlen;
                }
            }
            // Returns 0 on timeout, on pause or for a null value. Callers treat 0 as no data.
            return len;
        }



        // Unpacks the read buffer into 16-bit values and scales them to engineering values
        private void BLE_CrunchData(int len) {
            // Unpacks readbuf into 16-bit big-endian fields, sends the error codes, a pressure
            // range, scaled values and raw values to rdraw, and keeps the device type in the dev
            // field.
            int pres1,pres2,temp1,temp2,batt1,batt2,accz1,accz2,accx1,accx2;
            int status,ccnt1,ccnt2,codes0,codes1,codes2,codes3,codes4,codes5;

            Log.d("tpms1","crunch");
            // A 27-byte read uses the wide layout. Any other length uses a compact one reading up
            // to index 19, with bytes past a short read left over from earlier reads.
            if (len == 27) {
                status = readbuf[0] & 0xFF;
                dev = readbuf[7] & 0xFF;
                ccnt1 = readbuf[1] & 0xFF;
                ccnt2 = readbuf[2] & 0xFF;
                codes0 = readbuf[9] & 0xFF;
                codes1 = readbuf[10] & 0xFF;
                codes2 = readbuf[11] & 0xFF;
                codes3 = readbuf[12] & 0xFF;
                codes4 = readbuf[13] & 0xFF;
                codes5 = readbuf[14] & 0xFF;
                pres1 = readbuf[17] & 0xFF;
                pres2 = readbuf[18] & 0xFF;
                temp1 = readbuf[25] & 0xFF;
                temp2 = readbuf[26] & 0xFF;
                batt1 = readbuf[23] & 0xFF;
                batt2 = readbuf[24] & 0xFF;
                accz1 = readbuf[19] & 0xFF;
                accz2 = readbuf[20] & 0xFF;
                accx1 = readbuf[21] & 0xFF;
                accx2 = readbuf[22] & 0xFF;
            } else {
                // Compact layout: counter at 0..1, status at 2, type at 3, six codes at 4..9, then
                // pressure, z, x, battery and temperature pairs from index 10.
                status=readbuf[2] & 0xFF;
                dev = readbuf[3] & 0xFF;
                ccnt1=readbuf[0] & 0xFF;
                ccnt2=readbuf[1] & 0xFF;
                codes0 = readbuf[4] & 0xFF;
                codes1 = readbuf[5] & 0xFF;
                codes2 = readbuf[6] & 0xFF;
                codes3 = readbuf[7] & 0xFF;
                codes4 = readbuf[8] & 0xFF;
                codes5 = readbuf[9] & 0xFF;
                pres1 = readbuf[10] & 0xFF;
                pres2 = readbuf[11] & 0xFF;
                temp1 = readbuf[18] & 0xFF;
                temp2 = readbuf[19] & 0xFF;
                batt1 = readbuf[16] & 0xFF;
                batt2 = readbuf[17] & 0xFF;
                accz1 = readbuf[12] & 0xFF;
                accz2 = readbuf[13] & 0xFF;
                accx1 = readbuf[14] & 0xFF;
                accx2 = readbuf[15] & 0xFF;
            }

            // Error codes
            rdraw.setcodes(codes0, codes1, codes2, codes3, codes4, codes5);

            // Decide maximum pressure based on sensor part number
            codes1=codes1&0x11;
            double pmax;
            if(codes1==0x00) pmax=450;
            else if(codes1==0x10) pmax=900;
            else if(codes1==0x11) pmax=1500;
            else pmax=1d;
            rdraw.setpmax(pmax);

            // If outside of lookup table, fall back to device 0
            if(dev>21) {
                // Type 0 makes GetScaledVal return 0.0 for every value, since its range starts at
                // 1. Types 0..21 keep their value.
                dev=0;
            }

            // Obtain the float value from lookup table and the UINT16 input
            double dpres = GetScaledVal(dev, pres1 * 256 + pres2, pa, pb);
            // In the compact layout, pressure bytes 0x01 0x90 give raw 400. For type 6: (400 +
            // 62.625) * 1.5717092338 ≈ 727.1.
            double dtemp = GetScaledVal(dev, temp1 * 256 + temp2, ta, tb);
            double dbatt = GetScaledVal(dev, batt1 * 256 + batt2, ba, bb);
            double daccz = GetScaledVal(dev, accz1 * 256 + accz2, za, zb);
            double daccx = GetScaledVal(dev, accx1 * 256 + accx2, xa, xb);
            rdraw.setgauges(dpres,dtemp,dbatt,daccz,daccx);
            // The raw 16-bit values and the counter go to rdraw along with the scaled gauges.
            rdraw.setother(status,dev,pres1*256+pres2,temp1*256+temp2,batt1*256+batt2,accz1*256+accz2,accx1*256+accx2,ccnt1*256+ccnt2);

            rdraw.postInvalidate();
        }



        // Writes nxpval to the write characteristic, least significant byte first
        // Returns true if success, false if unsuccessful
        private boolean BLE_Write() {
            // Returns true only if both setValue and writeCharacteristic succeed. The result is
            // logged with nxpval in hex.
            boolean res;
            byte buf[]=new byte[4];

            // Little-endian: nxpval 0x12345678 is sent as 78 56 34 12.
            buf[0]=(byte)(nxpval&0xFF);
            buf[1]=(byte)((nxpval>>8)&0xFF);
            buf[2]=(byte)((nxpval>>16)&0xFF);
            buf[3]=(byte)((nxpval>>24)&0xFF);
            // foundwch must be set, which Step2 has ensured before any command runs.
            res=foundwch.setValue(buf);
            if(res) {
                // The write is only requested. No completion callback is awaited, so command 1
                // sleeps one second before reading.
                res=blegat!=null && blegat.writeCharacteristic(foundwch);
            } else {
                Log.d("tpms1","WRITE setvalue failed!");
            }
            if (res) {
                Log.d("tpms1",String.format("WRITE %08X successful", nxpval));
            } else {
                Log.d("tpms1",String.format("WRITE %08X FAILED", nxpval));
            }
            return res;
        }



        /**
         * blegat is only closed and nulled when the disconnect callback arrives within the timeout.
         * Screen 0 and scanning are restored either way.
         */
        private void Disconnect() {
            // disconnect is requested, then this waits about 25 s for the callback before closing
            // the handle.
            if(blegat!=null) {
                blegat.disconnect();
                timeout=0;
                // The wait can end at once on a disconnect reported since Step1_Connect, because
                // fdisconnected is not cleared here.
                while(runthreads && !fdisconnected && timeout<timeout_disc) {
                    try {
                        timeout++;
                        sleep(100);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
                // Without the callback, blegat stays open and BLEgat_connect will later close it
                // before reconnecting.
                if(fdisconnected) {
                    BLEgat_cleanup();
                    Log.d("tpms1","Disconnect: aok");
                } else {
                    Log.d("tpms1","Disconnect: FAIL");
                }
            }
            // Scanning and screen 0 come back whether or not the disconnect completed.
            ResumeMainScreen();
        }



        private void ResumeMainScreen() {
            // Scanning restarts only while not paused. Otherwise the next onResume starts it.
            if(runthreads) BLEscan_start();
            rdraw.setgui(0);
            rdraw.postInvalidate();
        }



        private void ToggleNotif(boolean onifoff) {
            // When on, a call turns notifications off whatever onifoff is. When off, it turns them
            // on only if onifoff is true. ToggleNotif(false) therefore only ever turns them off.
            boolean aok;
            if(notifon) {
                notifon=false;
                rdraw.setregbuttontxt(5, "Set Notif On");
            } else {
                if(onifoff) {
                    notifon = true;
                    rdraw.setregbuttontxt(5, "Set Notif Off");
                }
            }
            // The button label has already changed even if blegat is gone and nothing is sent.
            if(blegat!=null) {
                // notifon & onifoff is the new state. foundrch and founddsc come from Step2, which
                // must have succeeded.
                aok=blegat.setCharacteristicNotification(foundrch, notifon & onifoff);
                if (!aok) {
                    Log.d("tpms1","NOTIF ERROR 3");
                } else {
                    if (notifon) {
                        aok = founddsc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        aok = founddsc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                    if (aok) {
                        // The flag is cleared before writing so only this write's callback ends
                        // the wait.
                        fdescwrit=false;
                        if(blegat.writeDescriptor(founddsc)) {
                            Log.d("tpms1","NOTIF aok");
                            timeout=0;
                            // Waits about 25 s for the descriptor write to finish before any other
                            // GATT request is made.
                            while(runthreads && !fdescwrit && timeout<timeout_charread) {
                                try {
                                    timeout++;
                                    sleep(100);
                                } catch (InterruptedException ie) {
                                    ie.printStackTrace();
                                }
                            }
                        } else {
                            Log.d("tpms1","NOTIF ERROR 1");
                        }
                    } else {
                        Log.d("tpms1","NOTIF ERROR 2");
                    }
                }
            }
            // nxpgo is cleared so command 3 runs once per tap.
            nxpgo=0;
        }



        @Override
        public void run() {
            // Drives the session: stop the scan, connect, discover, then loop on commands. Each
            // failure path ends with the main screen and scanning restored.
            int rlen;
            boolean aok;

            boolean ok;
            int frame=0;

            // The scan stops before connecting. ResumeMainScreen starts it again on every exit
            // path.
            BLEscan_stop();
            Log.d("tpms1","ReadWriteThread - start");
            aok=Step1_Connect();
            if(!aok) {
                Log.d("tpms1","ReadWriteThread - FAILED TO CONNECT");
                ResumeMainScreen();
                // A failed connect can still leave a handle from autoConnect, so it is closed here
                // after screen 0 is restored.
                BLEgat_cleanup();
            } else {
                // A failed discovery disconnects, and Disconnect also restores the main screen.
                ok=Step2_ProcessServicesCharacteristicsDescriptors();
                if(!ok) {
                    Log.d("tpms1","ReadWriteThread - FAILED TO FINDSRVxCHDSC");
                    Disconnect();
                } else {

                    //FINALLY we can talk KL25z
                    lblegc = foundsrv.getCharacteristics();
                    // The read/write buttons are shown only once the session is usable, and hidden
                    // again on the way out.
                    rdraw.setshowrwbtns(true);
                    rdraw.postInvalidate();
                    // Ends on Exit (nxpgo 2), Back (forcedisconnect) or pause.
                    while(runthreads && nxpgo!=2 && !forcedisconnect) {

                        // Wait for a command or for notifications, updating the time since the last read
                        while(runthreads && nxpgo==0 && !notifon && !forcedisconnect) {
                            // While idle, the loop sleeps 10 ms, updates the time since the last
                            // read, and redraws every 20 passes, about every 200 ms.
                            try {
                                sleep(10);
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }

                            tnow=System.nanoTime();
                            int dtms=(int)((tnow-tread)/1000000);
                            rdraw.setdtms(dtms);
                            frame++;
                            if(frame%20==0) rdraw.postInvalidate();
                        }

                        // dtms is also updated once per pass, for passes that skip the idle loop.
                        tnow=System.nanoTime();
                        int dtms=(int)((tnow-tread)/1000000);
                        rdraw.setdtms(dtms);
                        // With notifications on, the idle loop is skipped and a read is made on
                        // each pass, so reads repeat as fast as they complete.
                        if(notifon) {
                            rlen=BLE_Read();
                            if(rlen>0) {
                                BLE_CrunchData(rlen);
                            } else {
                                Log.d("tpms1", "BLE_Read_EMPTY");
                            }
                        }
                        // Command 1 writes, waits one second for the device, reads the reply and
                        // unpacks it, then clears nxpgo.
                        if(nxpgo==1 && nxpfct==1) {
                            BLE_Write();
                            // Give the device time to respond before reading back
                            try {
                                sleep(1000);
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }
                            rlen = BLE_Read();
                            if (rlen > 0) {
                                BLE_CrunchData(rlen);
                            }
                            nxpgo = 0;
                        } else {
                            // Command 2 writes only and reads nothing back.
                            if (nxpgo==1 && nxpfct==2) {
                                BLE_Write();
                                nxpgo=0;
                            } else {
                                // Command 3 toggles notifications, and ToggleNotif clears nxpgo.
                                if (nxpgo==1 && nxpfct==3) {
                                    Log.d("tpms1","Toggling Notif");
                                    ToggleNotif(true);
                                } else {
                                    // Command 4 leaves nxpgo at 1, so it repeats on each pass
                                    // until button 10 or Back clears it.
                                    if (nxpgo==1 && nxpfct==4) {
                                        Log.d("tpms1", "preread");
                                        BLE_Read();
                                        Log.d("tpms1", "postread");
                                        // The read delay in ms. For example, tgeo1 - tgeo0 =
                                        // 85,000,000 ns gives 85.
                                        int dtgeo = (int)((tgeo1-tgeo0)/1000000);
                                        rdraw.setdtgeo(dtgeo);
                                        // Each sample pairs the latest known RSSI with this read's
                                        // delay.
                                        rdraw.addrssidelay(grssi,dtgeo);
                                        Log.d("tpms1", "georead");
                                        rdraw.postInvalidate();
                                    }
                                }
                            }
                        }
                    }
                    rdraw.setshowrwbtns(false);
                    // Notifications are turned off if on. If already off, the disable value is
                    // still written to the descriptor while blegat is open.
                    ToggleNotif(false);
                    // Disconnect runs after the notification change so the descriptor write
                    // happens while still connected.
                    Disconnect();
                    Log.d("tpms1","ReadWriteThread - end");
                }
            }
        }
    }
}
