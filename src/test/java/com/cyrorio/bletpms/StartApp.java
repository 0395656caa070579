package com.cyrorio.bletpms;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on the Robolectric host: a landscape 2560x1440 phone with Bluetooth LE on and
 * location granted, with one stand-in sensor per tire advertising. Saves the screen to
 * target/screen.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2560dp-h1440dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity a = Host.start().get();
        String[] names = {"NXPTPMLF", "NXPTPMRF", "NXPTPMLR", "NXPTPMRR"};
        for (int i = 0; i < 4; i++) {
            TpmsSensor s = new TpmsSensor(names[i], String.format("00:60:37:00:00:%02X", i + 1));
            s.position = i + 1;
            s.code = 1;
            s.counter = 100 * (i + 1);
            s.pressure = 0x0180 + 8 * i;
            s.temperature = 80 + i;
            s.battery = 178;
            s.accelZ = 260;
            s.accelX = 0;
            s.alert = i == 2 ? 0xE9 : i == 3 ? 0xF3 : 0;
            s.advertise();
        }
        File f = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Host.draw(Host.view(a)).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + f.getAbsolutePath());
    }
}
