/*
 * Reading TestSupport.server starts the shared server and sets the app's base URL before the
 * launcher exists. Building DeviceStandIn registers its scan result and connection hook with
 * Robolectric's Bluetooth shadows. The test then waits out the launcher's timer and picks the
 * screen it expects from the stored token. Finally it renders that screen's decor view into a
 * bitmap.
 */
package com.lanlerel.wn_snore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lanlerel.wn_snore.stubs.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): the host's part only. Launches LauncherActivity as Android would,
 * with the server and device stand-ins present, lets its 3-second timer run, prints the screen it
 * reached with its visible texts and saves a PNG of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Must come before the launcher is built: this first use of TestSupport runs its static
        // block, which points the app at the server.
        System.out.println("server stand-in at " + TestSupport.server.baseUrl());
        DeviceStandIn device = new DeviceStandIn("00:11:22:33:44:55", "WN-SNORE");
        System.out.println("device stand-in " + device.name + " " + device.address + " advertising");
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Sleeps 200 ms past the launcher's 3-second timer before the main looper is idled.
        Thread.sleep(3200);
        shadowOf(Looper.getMainLooper()).idle();
        // Preferences "wn_snore" in mode 0 (MODE_PRIVATE). With no token stored, or an empty one,
        // the launcher must have gone to LoginActivity; otherwise it must have gone to
        // SnoreMainActivity.
        Class<? extends Activity> target = launcher.getSharedPreferences("wn_snore", 0).getString("token", "").isEmpty()
                ? LoginActivity.class : SnoreMainActivity.class;
        // Fails the test if the launcher started nothing or started a different class.
        Activity screen = TestSupport.next(launcher, target);
        View root = screen.getWindow().getDecorView();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        System.out.println("texts: " + TestSupport.visibleTexts(root));
        // The size comes from the layout that setup ran; a zero width or height makes createBitmap
        // throw. NATIVE graphics mode is what makes draw put real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; if target does not exist, FileOutputStream throws
        // FileNotFoundException.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }
}
