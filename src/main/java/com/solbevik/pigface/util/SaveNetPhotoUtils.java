/*
 * Saves remote photos into picture storage with text stamped on them. The public savePhoto hands
 * the work to ThreadUtils and picks the folder once. It then downloads, decodes, watermarks and
 * writes each URL as a JPEG, and counts the successes. The private savePhoto and drawWatermark
 * handle one photo each. The result is shown on the UI thread as a single Toast.
 */
package com.solbevik.pigface.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.widget.Toast;

import com.solbevik.pigface.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * 保存网络图片: downloads each photo, writes its watermark on it and stores it as JPEG.
 */
public class SaveNetPhotoUtils {

    /**
     * watermarks.get(i) (lines split by "\n") goes on urls.get(i). Runs in the background and ends
     * with a Toast.
     */
    public static void savePhoto(final Context context, final List<String> urls, final List<String> watermarks) {
        // Only the application context is kept by the background task, not the caller's Activity.
        final Context appContext = context.getApplicationContext();
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                File dir = getSaveDir(appContext);
                int saved = 0;
                for (int i = 0; i < urls.size(); i++) {
                    // When there are fewer watermarks than URLs, the later photos are saved
                    // without text.
                    String watermark = i < watermarks.size() ? watermarks.get(i) : null;
                    File file = new File(dir, "pigface_" + System.currentTimeMillis() + "_" + i + ".jpg");
                    // When no folder is available, dir is null and every photo counts as failed.
                    if (dir != null && savePhoto(urls.get(i), watermark, file)) {
                        MediaScannerConnection.scanFile(appContext, new String[]{file.getAbsolutePath()}, null, null);
                        saved++;
                    }
                }
                // For example, 3 URLs with 1 failure give 保存失败 1 张，已保存 2 张, while an empty list
                // counts as full success.
                final String msg = saved == urls.size() ? "图片已保存到 " + dir
                        : "保存失败 " + (urls.size() - saved) + " 张，已保存 " + saved + " 张";
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * The public Pictures folder, or the app's own one when that cannot be written.
     */
    private static File getSaveDir(Context context) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "pigface");
        if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) {
            return dir;
        }
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    private static boolean savePhoto(String url, String watermark, File file) {
        // An empty URL fails without any network call.
        if (StringUtil.isEmpty(url)) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            Bitmap source;
            try (InputStream in = connection.getInputStream()) {
                source = BitmapFactory.decodeStream(in);
            }
            // decodeStream returns null when the bytes are not an image.
            if (source == null) {
                return false;
            }
            // A decoded bitmap may be immutable, so the watermark is drawn on a mutable ARGB_8888
            // copy that Canvas can draw on.
            Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
            if (watermark != null) {
                drawWatermark(bitmap, watermark);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Draws the lines at the bottom left, white with a dark shadow so they read on any photo.
     */
    private static void drawWatermark(Bitmap bitmap, String watermark) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // The text scales with the width, with a minimum of 12: a 900 px wide photo gives 30, and
        // 300 px gives 12 instead of 10.
        float textSize = Math.max(12, bitmap.getWidth() / 30f);
        paint.setTextSize(textSize);
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        String[] lines = watermark.split("\n");
        float lineHeight = textSize * 1.3f;
        // Starts high enough for the last line to sit textSize/2 above the bottom: with height
        // 1200, size 30 and 3 lines, y is 1200 - 78 - 15 = 1107, and the last baseline is 1185.
        float y = bitmap.getHeight() - lineHeight * (lines.length - 1) - textSize / 2;
        for (String line : lines) {
            canvas.drawText(line, textSize / 2, y, paint);
            y += lineHeight;
        }
    }
}
