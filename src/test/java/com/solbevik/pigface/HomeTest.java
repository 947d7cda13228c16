/*
 * Robolectric tests that drive the home tab of NavigationActivity as a peasant and as staff. They
 * check which entries each role sees, and that confirming log out removes the stored token and
 * starts MainActivity. They also check that the add-peasant and add-staff screens create accounts
 * whose server profile matches what was typed. The staff tests share one flow: fromHome logs in,
 * opens the entry's screen and waits for its location text, type fills the fields, and submit
 * waits for the screen to finish before the server is asked for the new account.
 */
package com.solbevik.pigface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The home tab after login, log out, and adding a peasant or a staff member from it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void peasantHomeAndLogout() throws Exception {
        // The nanoTime suffix keeps the user name unique across tests and repeated runs against
        // the same server; login then uses the name as both user name and password.
        String user = "home" + System.nanoTime();
        AppTestSupport.createPeasant(user, "李四");
        MainActivity main = AppTestSupport.login(user, user);
        NavigationActivity nav = AppTestSupport.start(NavigationActivity.class, new Intent(main, NavigationActivity.class));
        assertEquals("李四", ((TextView) nav.findViewById(R.id.username)).getText().toString());
        assertEquals(View.VISIBLE, nav.findViewById(R.id.avatar).getVisibility());
        // A peasant sees neither add entry, while fromHome taps these same entries as staff.
        assertEquals(View.GONE, nav.findViewById(R.id.add_peasant).getVisibility());
        assertEquals(View.GONE, nav.findViewById(R.id.add_staff).getVisibility());

        nav.findViewById(R.id.logout).performClick();
        // Runs the pending main-looper work so the confirmation dialog exists before its text is
        // looked up.
        AppTestSupport.idle();
        assertNotNull(AppTestSupport.dialogText("确认退出账号？"));
        AppTestSupport.dialogText("确定").performClick();
        AppTestSupport.idle();
        // Confirming clears the token key from the default shared preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("token"));
        assertEquals(MainActivity.class.getName(), AppTestSupport.nextStarted(nav).getComponent().getClassName());
    }

    @Test
    public void staffAddsPeasant() throws Exception {
        String user = "addp" + System.nanoTime();
        Activity screen = fromHome(R.id.add_peasant, AddPeasantActivity.class);
        type(screen, R.id.name, "赵农户");
        type(screen, R.id.id_number_no, "11010519491231002X");
        type(screen, R.id.phone_number, "13700001111");
        type(screen, R.id.address, "东村1号");
        type(screen, R.id.username, user);
        type(screen, R.id.password, "pw1");
        submit(screen);
        // Logging in with the typed credentials both proves the account exists and answers its
        // profile; no token is passed because no session is needed yet.
        JSONObject account = (JSONObject) AppTestSupport.serverCall("/user/loginByAccount", null, "username", user, "password", "pw1");
        assertEquals("PEASANT", account.getString("role"));
        assertEquals("赵农户", account.getString("realName"));
        assertEquals("11010519491231002X", account.getString("idNumber"));
        assertEquals("13700001111", account.getString("phone"));
        assertEquals("东村1号", account.getString("address"));
    }

    @Test
    public void staffAddsStaff() throws Exception {
        String user = "adds" + System.nanoTime();
        Activity screen = fromHome(R.id.add_staff, AddStaffActivity.class);
        type(screen, R.id.name, "钱员工");
        type(screen, R.id.phone_number, "13700002222");
        type(screen, R.id.username, user);
        type(screen, R.id.password, "pw2");
        submit(screen);
        // Same check as for a peasant, but the staff form has no id number or address to compare.
        JSONObject account = (JSONObject) AppTestSupport.serverCall("/user/loginByAccount", null, "username", user, "password", "pw2");
        assertEquals("STAFF", account.getString("role"));
        assertEquals("钱员工", account.getString("realName"));
        assertEquals("13700002222", account.getString("phone"));
    }

    /** Logs in as staff, taps the home tab's entry and opens the screen it starts, with a location fix. */
    private static <T extends Activity> T fromHome(int entry, Class<T> type) throws Exception {
        // The location is set before the screen starts, so its positioning text becomes these
        // coordinates written to four decimals, as the wait below expects.
        AppTestSupport.setLocation(31.25, 121.5);
        MainActivity main = AppTestSupport.loginAsStaff();
        NavigationActivity nav = AppTestSupport.start(NavigationActivity.class, new Intent(main, NavigationActivity.class));
        nav.findViewById(entry).performClick();
        // The click only records the intent, so the test asserts its target and then starts that
        // screen itself.
        Intent intent = AppTestSupport.nextStarted(nav);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = AppTestSupport.start(type, intent);
        AppTestSupport.waitUntil("located address", () -> "北纬31.2500 东经121.5000附近".equals(
                ((TextView) screen.findViewById(R.id.positioning)).getText().toString()));
        return screen;
    }

    private static void submit(Activity screen) {
        screen.findViewById(R.id.done).performClick();
        // Each poll advances the main looper by 100 ms so delayed callbacks of the submit can run;
        // the screen finishing means the save went through.
        AppTestSupport.waitUntil("screen closes", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return screen.isFinishing();
        });
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }


}
