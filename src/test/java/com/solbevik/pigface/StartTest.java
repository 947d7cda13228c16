/*
 * Launches the app and checks that the application class and the visible login view are present.
 * It saves a screenshot of the first screen, then answers the last permission request with camera
 * denied and expects a showing warning dialog.
 */
package com.solbevik.pigface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The README's start command: the app starts under its host, opens the login screen, asks
 * for location and camera, and a denial shows the warning dialog. Writes target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startOpensLoginAndAsksForPermissions() throws Exception {
        MainActivity activity = AppTestSupport.launch();
        assertTrue(RuntimeEnvironment.getApplication() instanceof PigFaceApplication);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());

        View decor = activity.getWindow().getDecorView();
        // The decor view covers the whole window; a non-empty PNG shows it rendered.
        File shot = AppTestSupport.writePng(decor, "start");
        assertTrue(shot.length() > 0);
        System.out.println("server: " + System.getProperty("pigface.host") + ", first screen: " + shot.getAbsolutePath());

        // Index 2 of the requested permissions is camera, and the grant array below denies exactly
        // that index.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.CAMERA", asked[2]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Lets queued main-looper work run so the warning dialog exists before it is looked up.
        AppTestSupport.idle();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        assertTrue(warning.isShowing());
    }
}
