/*
 * Drives the effective-insurance list screen under Robolectric against a live server. Each test
 * logs in as staff, creates a fresh peasant and its policies through server calls, and opens the
 * screen with the peasant extras. It then waits for the list adapter before asserting. The main
 * test covers paging by twenty rows, the row's detail button, item taps leading to the normal or
 * large dead-pig photo screens, the skip button and the non-effective list. The other two cover
 * recovery of both lists from failed paging and refresh, and the settled-pig count on the policy
 * detail screen.
 */
package com.solbevik.pigface;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.pullRefreshLayout.QMUIPullRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A peasant's effective insurances (ClaimsEffectiveInsureActivity) as SelectPeasantActivity opens them. */
@RunWith(RobolectricTestRunner.class)
public class ClaimsEffectiveInsureTest {

    /**
     * Works on any view tree, such as a list row or a window's decor view; it throws
     * ClassCastException if the id is not a TextView.
     */
    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Copies the peasant record's id, realName, idNumber, phone and address into the intent under
     * the names the screen reads, plus the large-claims flag. It returns only once the list has an
     * adapter, because the adapter is not there at start. Callers can therefore read rows at once.
     */
    private static ClaimsEffectiveInsureActivity open(JSONObject peasant, boolean large) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClaimsEffectiveInsureActivity.class);
        intent.putExtra("peasantId", peasant.getString("id"));
        intent.putExtra("name", peasant.getString("realName"));
        intent.putExtra("idNumberNo", peasant.getString("idNumber"));
        intent.putExtra("phoneNumber", peasant.getString("phone"));
        intent.putExtra("address", peasant.getString("address"));
        intent.putExtra("isLargeClaims", large);
        ClaimsEffectiveInsureActivity activity = AppTestSupport.start(ClaimsEffectiveInsureActivity.class, intent);
        ListView list = activity.findViewById(R.id.effective_insure_list);
        AppTestSupport.waitUntil("effective insurances", () -> list.getAdapter() != null);
        return activity;
    }

    @Test
    public void effectiveInsurancesPageAndLeadOn() throws Exception {
        AppTestSupport.loginAsStaff();
        String token = AppTestSupport.staffToken();
        // System.nanoTime() makes the first argument new on each run, so policies from earlier
        // runs on the shared server cannot enter the counts below.
        JSONObject peasant = AppTestSupport.createPeasant("ei" + System.nanoTime(), "有效王五");
        String peasantId = peasant.getString("id");
        String newest = null;
        // Twenty-one step-4 fattening policies with 1 to 21 insured pigs give one more row than a
        // page holds; newest ends as the id of the last one, which has 21 pigs.
        for (int i = 1; i <= 21; i++) {
            newest = ((JSONObject) AppTestSupport.serverCall("/insurance/add", token, "peasantUserId", peasantId,
                    "type", "FATTEN", "insuredNumber", String.valueOf(i), "step", "4")).getString("id");
        }
        // A step-1 fertile policy is not effective, so it stays off this list and is the single
        // row the non-effective list shows later.
        AppTestSupport.serverCall("/insurance/add", token, "peasantUserId", peasantId, "type", "FERTILE", "step", "1");

        ClaimsEffectiveInsureActivity activity = open(peasant, false);
        ListView list = activity.findViewById(R.id.effective_insure_list);
        // Only 20 of the 21 policies arrive on the first page, and row 0 shows 21 insured pigs, so
        // the newest policy comes first.
        assertEquals(20, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("肥猪险", text(row, R.id.type));
        assertEquals("21", text(row, R.id.surplus_insure_num));

        // Scrolling stops on the last row: page 2.
        list.setSelection(19);
        AppTestSupport.idle();
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener"))
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The listener is read from ListView's private mOnScrollListener field so the test can
        // fire the idle scroll state itself; with row 19 selected that should fetch page 2 and
        // bring the count to 21.
        AppTestSupport.waitUntil("page 2", () -> list.getAdapter().getCount() == 21);

        // row was built by getView before paging and still belongs to the newest policy, so its
        // detail button must send that id and the detail screen must show 21 pigs.
        row.findViewById(R.id.detail).performClick();
        Intent detail = AppTestSupport.nextStarted(activity);
        assertEquals(newest, detail.getStringExtra("insureId"));
        ClaimsEffectiveInsureDetailActivity detailScreen = AppTestSupport.start(ClaimsEffectiveInsureDetailActivity.class, detail);
        AppTestSupport.waitUntil("insurance detail", () -> text(detailScreen.getWindow().getDecorView(), R.id.insure_num).equals("21 只"));

        // On the normal screen an item tap hands the photo screen the policy, the peasant, the
        // type label and the remaining count, 21 here.
        list.performItemClick(row, 0, 0);
        Intent photos = AppTestSupport.nextStarted(activity);
        assertEquals(ClaimsTakeDeadPigPhotoActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(newest, photos.getStringExtra("insuranceId"));
        assertEquals(peasantId, photos.getStringExtra("peasantUserId"));
        assertEquals("肥猪险", photos.getStringExtra("type"));
        assertEquals(21, photos.getIntExtra("surplusInsureNum", 0));

        activity.findViewById(R.id.skip).performClick();
        Intent skip = AppTestSupport.nextStarted(activity);
        assertEquals(ClaimsSelectTypeActivity.class.getName(), skip.getComponent().getClassName());
        assertEquals(peasantId, skip.getStringExtra("peasantUserId"));

        activity.findViewById(R.id.noneffective_insure).performClick();
        ClaimsNoneEffectiveInsureActivity none = AppTestSupport.start(ClaimsNoneEffectiveInsureActivity.class,
                AppTestSupport.nextStarted(activity));
        ListView noneList = none.findViewById(R.id.noneffective_insure_list);
        AppTestSupport.waitUntil("non-effective insurances", () -> noneList.getAdapter() != null);
        assertEquals(1, noneList.getAdapter().getCount());
        assertEquals("未生效", text(noneList.getAdapter().getView(0, null, noneList), R.id.insurance_status));

        // With isLargeClaims true the same tap on position 0 goes to the large-claim photo screen
        // instead; a null view is enough for performItemClick here.
        ClaimsEffectiveInsureActivity large = open(peasant, true);
        ((ListView) large.findViewById(R.id.effective_insure_list)).performItemClick(null, 0, 0);
        assertEquals(ClaimsLargeTakeDeadPigPhotoActivity.class.getName(),
                AppTestSupport.nextStarted(large).getComponent().getClassName());
    }

    /** Both insurance lists load a failed next page on the next scroll and stop refreshing when a refresh fails. */
    @Test
    public void failedPageAndRefreshAreTakenUpAgain() throws Exception {
        AppTestSupport.loginAsStaff();
        String token = AppTestSupport.staffToken();
        JSONObject peasant = AppTestSupport.createPeasant("ef" + System.nanoTime(), "翻页赵六");
        // Each round adds one effective fattening and one non-effective fertile policy, so both
        // lists hold 21 rows and need a second page.
        for (int i = 1; i <= 21; i++) {
            AppTestSupport.serverCall("/insurance/add", token, "peasantUserId", peasant.getString("id"),
                    "type", "FATTEN", "insuredNumber", String.valueOf(i), "step", "4");
            AppTestSupport.serverCall("/insurance/add", token, "peasantUserId", peasant.getString("id"),
                    "type", "FERTILE", "step", "1");
        }
        ClaimsEffectiveInsureActivity effective = open(peasant, false);
        AppTestSupport.takeUpFailures(effective.findViewById(R.id.effective_insure_list),
                (QMUIPullRefreshLayout) effective.findViewById(R.id.pull_to_refresh));

        // The non-effective screen is opened directly, with the peasant id as its only extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClaimsNoneEffectiveInsureActivity.class);
        intent.putExtra("peasantId", peasant.getString("id"));
        ClaimsNoneEffectiveInsureActivity none = AppTestSupport.start(ClaimsNoneEffectiveInsureActivity.class, intent);
        ListView noneList = none.findViewById(R.id.noneffective_insure_list);
        AppTestSupport.waitUntil("non-effective insurances", () -> noneList.getAdapter() != null);
        AppTestSupport.takeUpFailures(noneList, (QMUIPullRefreshLayout) none.findViewById(R.id.pull_to_refresh));
    }

    /** The detail's 理赔完成 counts the pigs that settled claims took off the policy. */
    @Test
    public void detailShowsSettledPigs() throws Exception {
        AppTestSupport.loginAsStaff();
        String token = AppTestSupport.staffToken();
        String peasantId = AppTestSupport.createPeasant("sd" + System.nanoTime(), "理赔孙七").getString("id");
        String insureId = ((JSONObject) AppTestSupport.serverCall("/insurance/add", token, "peasantUserId", peasantId,
                "type", "FATTEN", "insuredNumber", "10", "step", "4")).getString("id");
        // A large step-4 claim for 3 of the 10 insured pigs: the detail then shows 10 insured, 10
        // - 3 = 7 remaining and 3 settled.
        AppTestSupport.serverCall("/claims/add", token, "peasantUserId", peasantId, "insuranceId", insureId,
                "type", "FATTEN", "isLargeClaims", "true", "claimNumber", "3", "step", "4");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClaimsEffectiveInsureDetailActivity.class);
        intent.putExtra("insureId", insureId);
        ClaimsEffectiveInsureDetailActivity detail = AppTestSupport.start(ClaimsEffectiveInsureDetailActivity.class, intent);
        android.view.View root = detail.getWindow().getDecorView();
        AppTestSupport.waitUntil("insurance detail", () -> text(root, R.id.insure_num).equals("10 只"));
        assertEquals("7 只", text(root, R.id.surplus_insure_num));
        assertEquals("3 只", text(root, R.id.claims_finsh_num));
    }
}
