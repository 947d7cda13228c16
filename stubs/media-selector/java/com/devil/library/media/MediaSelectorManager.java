// Stand-in for the DVMediaSelector camera entry: a camera is a device, so the shot is made from a scene file or drawn.
package com.devil.library.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.devil.library.media.config.DVCameraConfig;
import com.devil.library.media.enumtype.DVMediaType;
import com.devil.library.media.listener.OnSelectMediaListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class MediaSelectorManager {
    /**
     * Image file the camera "sees"; when unset or missing, a plain gray frame with the time is shot.
     */
    public static final String SCENE_PROPERTY = "pigface.camera.scene";

    /**
     * MP4 'ftyp' box (brand isom) followed by an empty 'mdat' box.
     */
    private static final byte[] MP4_HEADER = {
            0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '1',
            0, 0, 0, 8, 'm', 'd', 'a', 't'};

    public static DVCameraConfig.Builder getDefaultCameraConfigBuilder() {
        return new DVCameraConfig.Builder();
    }

    /**
     * Takes one photo (.jpg) or video (.mp4) into the app's own storage and hands its path to the
     * listener on the main thread, as the camera screen does when it closes. If the file cannot be
     * written the list holds an empty path.
     */
    public static void openCameraWithConfig(Activity activity, DVCameraConfig config, final OnSelectMediaListener listener) {
        String path;
        try {
            path = shoot(activity, config.mediaType == DVMediaType.VIDEO);
        } catch (IOException e) {
            path = "";
        }
        final String result = path;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSelectMedia(Collections.singletonList(result));
            }
        });
    }

    private static String shoot(Activity activity, boolean video) throws IOException {
        File dir = activity.getExternalFilesDir(video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = File.createTempFile((video ? "VID_" : "IMG_") + stamp + "_", video ? ".mp4" : ".jpg", dir);
        try (OutputStream out = new FileOutputStream(file)) {
            if (video) {
                out.write(MP4_HEADER);
            } else {
                writePhoto(out);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return file.getAbsolutePath();
    }

    private static void writePhoto(OutputStream out) throws IOException {
        String scenePath = System.getProperty(SCENE_PROPERTY);
        File scene = scenePath == null ? null : new File(scenePath);
        if (scene != null && scene.isFile()) {
            byte[] bytes = Files.readAllBytes(scene.toPath());
            if (bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
                out.write(bytes);
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                compress(bitmap, out);
                return;
            }
        }
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.GRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(32);
        canvas.drawText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()), 40, 240, paint);
        compress(frame, out);
    }

    private static void compress(Bitmap bitmap, OutputStream out) throws IOException {
        boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        if (!written) {
            throw new IOException("JPEG encoding failed");
        }
    }
}
