/*
 * Runs the launcher's login and the registration screen against the test server. A wrong password
 * shows the server's message. The staff login opens NavigationActivity and stores token, name,
 * role, id and the password in default shared preferences, which a second launch uses to fill in
 * the form. Registration locates the device, sends an SMS code that the test server prints to
 * standard output, and counts down the resend button. It ends in a peasant account that can log
 * in.
 */
package com.solbevik.pigface;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Logging in on the launcher's screen, and registering from its register button. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loginRemembersAndFillsInOnNextStart() throws Exception {
        MainActivity activity = AppTestSupport.launch();
        // Remember-password is switched on before logging in, so the successful login saves the
        // credentials.
        activity.findViewById(R.id.remember_pwd).performClick();
        AppTestSupport.typeLogin(activity, "admin", "wrong");
        AppTestSupport.waitUntil("server's message", () -> "用户名或密码错误".equals(text(activity, R.id.errorMsg)));

        AppTestSupport.typeLogin(activity, AppTestSupport.STAFF_USER, AppTestSupport.STAFF_PASSWORD);
        Intent[] next = new Intent[1];
        AppTestSupport.waitUntil("NavigationActivity", () -> (next[0] = AppTestSupport.nextStarted(activity)) != null);
        assertEquals(NavigationActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("", text(activity, R.id.errorMsg));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The token the server issues is 32 characters long.
        assertEquals(32, prefs.getString("token", "").length());
        assertEquals("管理员", prefs.getString("realName", null));
        assertEquals("STAFF", prefs.getString("role", null));
        assertTrue(prefs.getLong("id", 0) > 0);
        // The password is stored in an encoded form, not as typed; the next launch turns it back
        // into the plain text checked below.
        assertEquals("YWRtaW4xMjM=", prefs.getString("password", null));

        // A second launch must refill the form from the preferences written above.
        MainActivity again = AppTestSupport.launch();
        assertTrue(((RadioButton) again.findViewById(R.id.remember_pwd)).isChecked());
        assertEquals("admin", text(again, R.id.username));
        assertEquals("admin123", text(again, R.id.password));
    }

    @Test
    public void registerPeasantWithSmsCode() throws Exception {
        AppTestSupport.setLocation(30.5, 114.25);
        MainActivity main = AppTestSupport.launch();
        main.findViewById(R.id.registered_account).performClick();
        RegisterActivity screen = AppTestSupport.start(RegisterActivity.class, AppTestSupport.nextStarted(main));
        // The address text is built from the fixed location at four decimals: 30.5 becomes 30.5000
        // and 114.25 becomes 114.2500.
        AppTestSupport.waitUntil("located address", () -> text(screen, R.id.positioning).startsWith("北纬30.5000 东经114.2500"));
        assertEquals("30.5", text(screen, R.id.latitude));
        assertEquals("114.25", text(screen, R.id.longitude));

        // 139 followed by the last eight digits of nanoTime, zero-padded, gives a fresh
        // eleven-digit number per run.
        String phone = String.format("139%08d", System.nanoTime() % 100_000_000L);
        // The test server prints the SMS code to standard output, so it is captured here and
        // restored in finally even if a check fails.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, UTF_8));
        try {
            type(screen, R.id.phone_number, phone);
            screen.findViewById(R.id.get_code).performClick();
            // The resend countdown starts at 60 seconds as soon as the code is requested.
            assertEquals("60秒后重发", text(screen, R.id.get_code));
            AppTestSupport.waitUntil("SMS code", () -> printed.toString(UTF_8).contains(phone + " 注册验证码"));
        } finally {
            System.setOut(console);
        }
        // Advancing the main looper by one second ticks the countdown once, to 59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59秒后重发", text(screen, R.id.get_code));
        // Pulls the six-digit code out of the captured server output for the form.
        Matcher code = Pattern.compile(phone + " 注册验证码: (\\d{6})").matcher(printed.toString(UTF_8));
        assertTrue(code.find());

        String username = "reg" + System.nanoTime();
        type(screen, R.id.name, "王注册");
        type(screen, R.id.id_number_no, "11010519491231002X");
        type(screen, R.id.phone_code, code.group(1));
        type(screen, R.id.username, username);
        type(screen, R.id.password, "pw123");
        screen.findViewById(R.id.done).performClick();
        // Closing needs main-looper work posted after the server answers, so the looper is
        // advanced on each poll.
        AppTestSupport.waitUntil("screen closes", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return screen.isFinishing();
        });
        MainActivity login = AppTestSupport.login(username, "pw123");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
        assertEquals("PEASANT", prefs.getString("role", null));
        assertEquals(phone, prefs.getString("phone", null));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(android.app.Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }
}
