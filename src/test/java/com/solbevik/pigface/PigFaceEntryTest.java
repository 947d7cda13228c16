/*
 * Runs the pig-face entry flow against the server: it creates and logs in a new peasant, sets a
 * location unique to this run, and makes the camera's shot come from a generated photo through a
 * system property. It then checks that the home entry opens InfoActivity with a remark built from
 * that location. It checks that entering without a number is refused, then enters a unique number
 * and waits for the success toast. Finally, with a staff token, it looks the picture up by remark
 * and has the AI recognize it as that number.
 */
package com.solbevik.pigface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.devil.library.media.MediaSelectorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * From the home tab, a pig's face is shot, uploaded and entered into the AI under its unique number.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PigFaceEntryTest {

    @Test
    public void homeEntryShootsThenNeedsNumberThenUploadsAndEntersFace() throws Exception {
        String user = "face" + System.nanoTime();
        AppTestSupport.createPeasant(user, "周九");
        MainActivity main = AppTestSupport.login(user, user);
        // nanoTime % 100000 / 10000.0 adds 0 to 9.9999 degrees; a nanoTime of 123456789 gives
        // 56789, so a latitude of 25.6789.
        double latitude = 20 + System.nanoTime() % 100000 / 10000.0; // a place, and so a remark, of this test alone
        AppTestSupport.setLocation(latitude, 114.3);
        // The camera reads this property when it shoots, so it must be set before the click.
        System.setProperty(MediaSelectorManager.SCENE_PROPERTY, facePhoto().getAbsolutePath());
        NavigationActivity nav = AppTestSupport.start(NavigationActivity.class, new Intent(main, NavigationActivity.class));
        nav.findViewById(R.id.pig_face_entry).performClick();
        Intent[] next = new Intent[1];
        // The one-element array lets the polled lambda hand the started intent out.
        AppTestSupport.waitUntil("InfoActivity", () -> (next[0] = AppTestSupport.nextStarted(nav)) != null);
        // Cleared once the shot is taken, so later shots fall back to the plain gray frame.
        System.clearProperty(MediaSelectorManager.SCENE_PROPERTY);
        // Four decimals match the latitude's own precision, e.g. 北纬25.6789 东经114.3000附近.
        String remark = String.format("北纬%.4f 东经114.3000附近", latitude);
        assertEquals(remark, next[0].getStringExtra("remark"));
        InfoActivity activity = AppTestSupport.start(InfoActivity.class, next[0]);
        assertEquals(remark, ((TextView) activity.findViewById(R.id.remark)).getText().toString());

        // A click with the number field empty must only toast and not start an entry.
        activity.findViewById(R.id.ok).performClick();
        assertEquals("请输入猪唯一编号后再录入", ShadowToast.getTextOfLatestToast());
        String number = "PIG" + System.nanoTime();
        ((TextView) activity.findViewById(R.id.uuid)).setText(number);
        activity.findViewById(R.id.ok).performClick();
        // Waits for any toast starting with 录入; the next assertion then requires the exact success
        // text.
        AppTestSupport.waitUntil("entered", () -> ShadowToast.getTextOfLatestToast().startsWith("录入"));
        assertEquals("录入成功", ShadowToast.getTextOfLatestToast());

        String token = AppTestSupport.staffToken();
        String uploaded = ((JSONObject) AppTestSupport.serverCall("/pictures/getByRemark", token, "remark", remark)).getString("url");
        // The URL is the assertion message, so a failure shows what was uploaded; the object must
        // sit under the storage host in luru, named number-….
        assertTrue(uploaded, uploaded.startsWith(System.getProperty("pigface.cos.host") + "/") && uploaded.contains("/luru/" + number + "-"));
        // Recognizing the uploaded URL must give back the number typed above.
        JSONObject found = (JSONObject) AppTestSupport.serverCall("/pigfaceAlgorithm/recognize", token, "url", uploaded);
        assertEquals(number, found.getString("uuid"));
    }

    /** A camera-like .jpg of a face no other test shows the AI: random light and dark patches. */
    private static File facePhoto() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        Random random = new Random();
        // 256 cells of 20x20 on a 16x16 grid tile the 320x320 bitmap; for i = 17 the cell spans x
        // 20–40, y 20–40.
        for (int i = 0; i < 256; i++) {
            // A random pink or dark choice per cell makes each run's face new.
            paint.setColor(random.nextBoolean() ? Color.rgb(245, 175, 190) : Color.rgb(60, 40, 40));
            canvas.drawRect(i % 16 * 20, i / 16 * 20, i % 16 * 20 + 20, i / 16 * 20 + 20, paint);
        }
        // nanoTime in the name keeps each run's file separate in the cache directory.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_face" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90; a false result means nothing usable was written.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
        return file;
    }
}
