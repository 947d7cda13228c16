/*
 * Robolectric tests of the insurance tab and SelectPeasantActivity: pages of 20, pull-to-refresh,
 * routing a tapped row by its step, and handing a picked peasant on to insurance or claims
 * screens. Data is first made on the server with unique nanoTime names through insurance and
 * createPeasant. Then either the peasant logs in through openInsureTab, or staff open the picker
 * through search, which waits for the first page before running the name query.
 * AppTestSupport.takeUpFailures checks failed paging and refresh on both lists, and one test taps
 * a row in the middle of a reload.
 */
package com.solbevik.pigface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogMenuItemView;
import com.qmuiteam.qmui.widget.pullRefreshLayout.QMUIPullRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

/** The insurance tab (paging, refresh, routing by step, add) and picking a peasant. */
@RunWith(RobolectricTestRunner.class)
public class InsureListTest {

    @Test
    public void peasantInsureListPagesRefreshesAndRoutesBySteps() throws Exception {
        String user = "ins" + System.nanoTime();
        JSONObject peasant = AppTestSupport.createPeasant(user, "孙投保");
        String[] ids = new String[5];
        // 21 records: i = 0 to 17 give step 1, and i = 18, 19, 20 give steps 2, 3, 4. ids[0] is
        // overwritten up to i = 16, so ids[1] to ids[4] hold the newest step-1 to step-4 records.
        for (int i = 0; i < 21; i++) {
            ids[Math.max(0, i - 16)] = insurance(peasant, Math.max(1, i - 16));
        }
        ListView list = openInsureTab(user);
        NavigationActivity nav = (NavigationActivity) list.getContext();

        // Rows are newest first, so row r is ids[4 - r]: step 4 opens the detail, steps 3 and 2
        // the house photos, and step 1 the type selection.
        Class<?>[] opens = {InsureDetailActivity.class, InsureHousePhotoActivity.class, InsureHousePhotoActivity.class,
                InsureSelectTypeActivity.class};
        for (int row = 0; row < 4; row++) {
            // Each tap passes a freshly built row view with position and id both equal to the row.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            Intent started = AppTestSupport.nextStarted(nav);
            assertEquals(opens[row].getName(), started.getComponent().getClassName());
            assertEquals(ids[4 - row], started.getStringExtra("insuranceId"));
        }

        // The 21st record arrives on the second page.
        AppTestSupport.scrollToEnd(list);
        AppTestSupport.waitUntil("second page", () -> list.getCount() == 21);
        // Shown dialogs are counted as requests: once all 21 are listed, a further scroll must
        // open none.
        int requests = ShadowDialog.getShownDialogs().size();
        AppTestSupport.scrollToEnd(list);
        assertEquals("no page beyond total", requests, ShadowDialog.getShownDialogs().size());

        // After a new record and a refresh the list must start over at one page of 20, with the
        // new record on top.
        String newest = insurance(peasant, 1);
        ((QMUIPullRefreshLayout) nav.findViewById(R.id.pull_to_refresh)).setToRefreshDirectly();
        AppTestSupport.waitUntil("refreshed first page", () -> {
            // Each poll advances the main looper 200 ms so the refresh animation and its load can
            // finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return list.getCount() == 20 && newest.equals(((Map<?, ?>) list.getAdapter().getItem(0)).get("id"));
        });

        // A peasant's add goes straight to type selection with the peasant's own profile, with no
        // picker in between.
        nav.findViewById(R.id.add_insure).performClick();
        Intent add = AppTestSupport.nextStarted(nav);
        assertEquals(InsureSelectTypeActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(peasant.getString("id"), add.getStringExtra("peasantUserId"));
        assertEquals("孙投保", add.getStringExtra("name"));
        assertEquals("11010519491231002X", add.getStringExtra("idNumberNo"));
        assertEquals("13912345678", add.getStringExtra("phoneNumber"));
        assertEquals("测试村", add.getStringExtra("address"));
    }

    @Test
    public void staffPicksPeasantForInsuranceOrClaims() throws Exception {
        // The name has a one-character prefix before the digits; substring(1) drops it to make
        // user names, while display names keep it and add the index.
        String name = "选" + System.nanoTime();
        JSONObject last = null;
        for (int i = 0; i < 21; i++) {
            last = AppTestSupport.createPeasant(name.substring(1) + "u" + i, name + i);
        }
        MainActivity main = AppTestSupport.loginAsStaff();
        NavigationActivity nav = AppTestSupport.start(NavigationActivity.class, new Intent(main, NavigationActivity.class));
        nav.findViewById(R.id.navigation_insure).performClick();
        AppTestSupport.idle();
        nav.findViewById(R.id.add_insure).performClick();
        Intent intent = AppTestSupport.nextStarted(nav);
        assertEquals(SelectPeasantActivity.class.getName(), intent.getComponent().getClassName());
        // All 21 peasants match the name, and the first page holds 20.
        SelectPeasantActivity select = search(intent, name);
        ListView list = select.findViewById(R.id.peasant_list);
        AppTestSupport.scrollToEnd(list);
        AppTestSupport.waitUntil("second page", () -> list.getCount() == 21);
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 is name+20, the last one created.
        assertEquals(name + 20, ((TextView) row.findViewById(R.id.name)).getText().toString());
        list.performItemClick(row, 0, 0);
        Intent insure = AppTestSupport.nextStarted(select);
        assertEquals(InsureSelectTypeActivity.class.getName(), insure.getComponent().getClassName());
        assertEquals(last.getString("id"), insure.getStringExtra("peasantUserId"));
        assertEquals(name + 20, insure.getStringExtra("name"));
        assertEquals("11010519491231002X", insure.getStringExtra("idNumberNo"));
        assertEquals("13912345678", insure.getStringExtra("phoneNumber"));
        assertEquals("测试村", insure.getStringExtra("address"));
        // The picker passes on the type it was opened with.
        assertEquals("投保", insure.getStringExtra("type"));
        select.findViewById(R.id.add_peasant).performClick();
        assertEquals(AddPeasantActivity.class.getName(), AppTestSupport.nextStarted(select).getComponent().getClassName());

        // as ClaimsFragment's add button sends it
        SelectPeasantActivity claims = search(new Intent(nav, SelectPeasantActivity.class).putExtra("type", "理赔"), name);
        ListView claimsList = claims.findViewById(R.id.peasant_list);
        claimsList.performItemClick(claimsList.getAdapter().getView(0, null, claimsList), 0, 0);
        AppTestSupport.idle();
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(AppTestSupport.findText(decor, "正常死亡") != null);
        View large = AppTestSupport.findText(decor, "大面积死亡");
        // The text lies inside the menu item view, which is the view that takes the click.
        while (!(large instanceof QMUIDialogMenuItemView)) {
            large = (View) large.getParent();
        }
        large.performClick();
        AppTestSupport.idle();
        Intent effective = AppTestSupport.nextStarted(claims);
        assertEquals(ClaimsEffectiveInsureActivity.class.getName(), effective.getComponent().getClassName());
        assertEquals(last.getString("id"), effective.getStringExtra("peasantId"));
        assertEquals(name + 20, effective.getStringExtra("name"));
        // Choosing the 大面积死亡 item sets isLargeClaims on the effective-insurance screen's intent.
        assertTrue(effective.getBooleanExtra("isLargeClaims", false));
    }

    @Test
    public void peasantListRetriesAFailedPageAndStopsAFailedRefresh() throws Exception {
        String name = "败" + System.nanoTime();
        for (int i = 0; i < 21; i++) {
            AppTestSupport.createPeasant(name.substring(1) + "f" + i, name + i);
        }
        MainActivity main = AppTestSupport.loginAsStaff();
        SelectPeasantActivity select = search(new Intent(main, SelectPeasantActivity.class).putExtra("type", "投保"), name);
        ListView list = select.findViewById(R.id.peasant_list);
        // Both lists get the same checks: a failed next page is asked for again on the next
        // scroll, and a failed refresh stops its spinner.
        AppTestSupport.takeUpFailures(list, select.findViewById(R.id.pull_to_refresh));
    }

    /** A failed next page is asked for again on the next scroll; a failed pull-to-refresh stops its spinner. */
    @Test
    public void insureListRetriesAFailedPageAndStopsAFailedRefresh() throws Exception {
        ListView list = openList(21);
        // The refresh layout lives in the navigation window, so it is found from the list's root
        // view.
        AppTestSupport.takeUpFailures(list, list.getRootView().findViewById(R.id.pull_to_refresh));
    }

    /** A row tapped while a pull-to-refresh reloads opens the row shown. */
    @Test
    public void rowTappedDuringReloadOpensTheRowShown() throws Exception {
        ListView list = openList(21);
        // Row 3's id is read before the reload starts.
        String shown = (String) ((Map<?, ?>) list.getAdapter().getItem(3)).get("id");
        ((QMUIPullRefreshLayout) list.getRootView().findViewById(R.id.pull_to_refresh)).setToRefreshDirectly();
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Single main-looper tasks run until the reload's dialog appears: its request has gone
        // out, but its answer has not yet replaced the rows.
        while (ShadowDialog.getShownDialogs().size() == dialogs) { // up to the reload's request, not its answer
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        // The tap must open the row as shown before the reload.
        assertEquals(shown, AppTestSupport.nextStarted((Activity) list.getContext()).getStringExtra("insuranceId"));
        // The reload is then allowed to finish with its page of 20.
        AppTestSupport.waitUntil("reloaded", () -> list.getCount() == 20);
    }

    /** A new peasant with that many step-4 records logs in and opens the insurance tab. */
    private static ListView openList(int records) throws Exception {
        String user = "ins" + System.nanoTime();
        JSONObject peasant = AppTestSupport.createPeasant(user, "周投保");
        // All records are at step 4, so every tapped row opens the detail.
        for (int i = 0; i < records; i++) {
            insurance(peasant, 4);
        }
        return openInsureTab(user);
    }

    /** The peasant logs in and opens the insurance tab: its first page of 20. */
    private static ListView openInsureTab(String user) throws Exception {
        MainActivity main = AppTestSupport.login(user, user);
        NavigationActivity nav = AppTestSupport.start(NavigationActivity.class, new Intent(main, NavigationActivity.class));
        nav.findViewById(R.id.navigation_insure).performClick();
        AppTestSupport.idle();
        ListView list = nav.findViewById(R.id.insure_list);
        AppTestSupport.waitUntil("first page", () -> list.getAdapter() != null && list.getCount() == 20);
        return list;
    }

    private static String insurance(JSONObject peasant, int step) throws Exception {
        // The peasant's own token is used, so the records belong to that peasant; the step is sent
        // as a string.
        return ((JSONObject) AppTestSupport.serverCall("/insurance/add", peasant.getString("token"),
                "peasantUserId", peasant.getString("id"), "type", "FATTEN", "step", String.valueOf(step))).getString("id");
    }

    /** Opens the screen, lets its first page load, then searches by name: a page of 20. */
    private static SelectPeasantActivity search(Intent intent, String name) {
        SelectPeasantActivity select = AppTestSupport.start(SelectPeasantActivity.class, intent);
        ListView list = select.findViewById(R.id.peasant_list);
        // The first load is waited for before querying, so the two loads don't overlap.
        AppTestSupport.waitUntil("first page", () -> list.getAdapter() != null);
        ((SearchView) select.findViewById(R.id.search_body)).setQuery(name, true);
        // 20 is one page of matches.
        AppTestSupport.waitUntil("search", () -> list.getCount() == 20);
        return select;
    }
}
