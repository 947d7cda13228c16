package com.solbevik.pigface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.qmuiteam.qmui.widget.pullRefreshLayout.QMUIPullRefreshLayout;
import com.solbevik.pigface.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Test helper: the stand-in server (one per test JVM, unless -Dpigface.host already points at one),
 * the main looper, the launcher and the login a user makes.
 */
public final class AppTestSupport {

    public static final String STAFF_USER = "admin";
    public static final String STAFF_PASSWORD = "admin123";
    private static StubServer server;

    private AppTestSupport() {
    }

    /** Starts the stand-in server and points the app and the COS stand-in at it. */
    public static synchronized void startServer() throws Exception {
        if (System.getProperty("pigface.host") != null) {
            return;
        }
        server = StubServer.start(0);
        String base = "http://127.0.0.1:" + server.getPort();
        System.setProperty("pigface.host", base + "/api/app");
        System.setProperty("pigface.cos.host", base + "/cos");
    }

    /** Runs the step with the app and the COS stand-in pointed at a closed port, as with no network, then points them back. */
    public static void whileServerDown(Runnable step) throws Exception {
        String host = System.getProperty("pigface.host");
        String cosHost = System.getProperty("pigface.cos.host");
        String down;
        try (ServerSocket socket = new ServerSocket(0)) {
            down = "http://127.0.0.1:" + socket.getLocalPort();
        }
        System.setProperty("pigface.host", down + "/api/app");
        System.setProperty("pigface.cos.host", down + "/cos");
        try {
            step.run();
        } finally {
            System.setProperty("pigface.host", host);
            System.setProperty("pigface.cos.host", cosHost);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds: OkHttp, uploads and Glide answer from their own threads. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what + " (last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ")",
                    System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
    public static MainActivity launch() throws Exception {
        startServer();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("no launcher activity in the manifest", launcher);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        idle();
        return activity;
    }

    /** Types the user name and password on the login screen and taps 登录. */
    public static void typeLogin(MainActivity activity, String username, String password) {
        ((TextView) activity.findViewById(R.id.username)).setText(username);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
        idle();
    }

    /** Launches the app and logs in; returns the login screen once NavigationActivity is started. */
    public static MainActivity login(String username, String password) throws Exception {
        MainActivity activity = launch();
        typeLogin(activity, username, password);
        Intent[] next = new Intent[1];
        waitUntil("NavigationActivity after login", () -> (next[0] = nextStarted(activity)) != null);
        assertTrue(NavigationActivity.class.getName().equals(next[0].getComponent().getClassName()));
        // Drops any start still recorded (the permission request).
        while (shadowOf(activity).getNextStartedActivity() != null) {
            idle();
        }
        return activity;
    }

    public static MainActivity loginAsStaff() throws Exception {
        return login(STAFF_USER, STAFF_PASSWORD);
    }

    /** Builds the activity the given intent starts, as Android would. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The next start of an app screen that the given activity recorded (the permission request left out), or null. */
    public static Intent nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** Draws the view (e.g. a window's decor view) into target/screenshots/NAME.png. */
    public static File writePng(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        return file;
    }

    /** A direct call to the stand-in server (test setup only): form POST, answers the "data" of a success. */
    public static Object serverCall(String path, String token, String... keyValues) throws Exception {
        startServer();
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.add(keyValues[i], keyValues[i + 1]);
        }
        Request.Builder request = new Request.Builder().url(System.getProperty("pigface.host") + path).post(body.build());
        if (token != null) {
            request.header("Auth-User-Token", token);
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            JSONObject answer = JSON.parseObject(response.body().string());
            assertTrue(path + ": " + answer, answer.getBooleanValue("success"));
            return answer.get("data");
        }
    }

    public static String staffToken() throws Exception {
        return ((JSONObject) serverCall("/user/loginByAccount", null, "username", STAFF_USER, "password", STAFF_PASSWORD)).getString("token");
    }

    /** Creates a peasant account (user name = password = the given user name); answers its login data. */
    public static JSONObject createPeasant(String username, String realName) throws Exception {
        serverCall("/user/addPeasant", staffToken(), "realName", realName, "idNumber", "11010519491231002X",
                "phone", "13912345678", "address", "测试村", "username", username, "password", username);
        return (JSONObject) serverCall("/user/loginByAccount", null, "username", username, "password", username);
    }

    /** Gives the device a last known GPS fix, as a phone outdoors would have. */
    public static void setLocation(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /** Writes a picture of n separate pink pigs on green grass, for the camera stand-in (pigface.camera.scene) or the gallery. */
    public static File pigsPicture(String name, int pigs) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(60, 140, 60));
        Paint pink = new Paint();
        pink.setColor(Color.rgb(245, 175, 190));
        for (int i = 0; i < pigs; i++) {
            canvas.drawCircle(30 + (i % 4) * 75, 50 + (i / 4) * 80, 22 + name.length() % 5, pink);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        return file;
    }

    /** Hands the user's gallery pick back to the screen that opened PictureSelector. */
    public static void pickFromGallery(File file) {
        LocalMedia media = new LocalMedia();
        media.setPath(file.getAbsolutePath());
        media.setRealPath(file.getAbsolutePath());
        media.setMimeType("image/png");
        PictureSelectionConfig.listener.onResult(Collections.singletonList(media));
        idle();
    }

    /** The shown view under root whose text is exactly this, or null. */
    public static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown view of the latest dialog whose text is exactly this, or null. */
    public static View dialogText(String text) {
        return findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /**
     * On a list of 21 rows (a page is 20): the next page fails, then a scroll with the
     * server back shows its rows; then a pull-to-refresh fails and the layout stops refreshing.
     */
    public static void takeUpFailures(ListView list, QMUIPullRefreshLayout refresh) throws Exception {
        assertEquals(20, list.getCount());
        whileServerDown(() -> failing(() -> scrollToEnd(list)));
        assertEquals(20, list.getCount());
        scrollToEnd(list);
        waitUntil("the failed page on the next scroll", () -> list.getCount() == 21);

        whileServerDown(() -> failing(() -> {
            refresh.setToRefreshDirectly();
            assertTrue(refresh.isRefreshing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }));
        assertFalse("still refreshing after the failure", refresh.isRefreshing());
    }

    /** Runs the step and waits for the toast of the failed request it makes. */
    private static void failing(Runnable step) {
        int toasts = ShadowToast.shownToastCount();
        step.run();
        waitUntil("the request to fail", () -> ShadowToast.shownToastCount() > toasts);
    }

    /** The user flings the list to its last row and lets go. */
    public static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int state : new int[]{AbsListView.OnScrollListener.SCROLL_STATE_FLING, AbsListView.OnScrollListener.SCROLL_STATE_IDLE}) {
            ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange", ClassParameter.from(int.class, state));
        }
        idle();
    }
}
