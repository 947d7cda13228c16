/*
 * Checks the claims tab against a server that the tests fill through AppTestSupport.serverCall.
 * Claims are added over the server API for a newly created peasant, and then the tab is opened as
 * staff or as that peasant. The tests check the rows, the add button and where a row tap leads.
 * setUpPeasant stores the staff token and the peasant id that claim() reads, so it must run first.
 * openClaimsTab returns once the list adapter holds at least one row. tapClaim then finds a row by
 * its claim id and returns the intent that the tap started.
 */
package com.solbevik.pigface;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The claims tab (ClaimsFragment): rows, "add", and a row opening the screen of its step. */
@RunWith(RobolectricTestRunner.class)
public class ClaimsListTest {

    private String peasantId;
    private String peasantUser;
    private String token;

    /**
     * Adds a FATTEN claim at the given step and size for the current peasant, using the staff
     * token, and returns the id the server gave it. token and peasantId are null until
     * setUpPeasant has run.
     */
    private String claim(int step, boolean large) throws Exception {
        return ((JSONObject) AppTestSupport.serverCall("/claims/add", token, "peasantUserId", peasantId,
                "type", "FATTEN", "step", String.valueOf(step), "isLargeClaims", String.valueOf(large))).getString("id");
    }

    /** Logs in and opens the claims tab; answers the activity once the list is loaded. */
    private NavigationActivity openClaimsTab(String user, String password) throws Exception {
        AppTestSupport.login(user, password);
        NavigationActivity nav = AppTestSupport.start(NavigationActivity.class, new Intent());
        nav.findViewById(R.id.navigation_claims).performClick();
        // idle lets the tab switch, posted by the click, run before the list is looked up.
        AppTestSupport.idle();
        ListView list = nav.findViewById(R.id.claims_list);
        // The condition needs a non-empty adapter, so the caller must already have added at least
        // one claim that this user can see.
        AppTestSupport.waitUntil("claims list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return nav;
    }

    /** Taps the row of the claim with this id; answers the intent the tap started. */
    private Intent tapClaim(NavigationActivity nav, String claimsId) {
        ListView list = nav.findViewById(R.id.claims_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by the "id" entry of the adapter item (read as a Map), not by
            // position, because the list order comes from the server.
            if (claimsId.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("id"))) {
                // A fresh row view from getView(i, null, list) stands in for the tapped child.
                // Both position and id are passed as i.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                AppTestSupport.idle();
                return AppTestSupport.nextStarted(nav);
            }
        }
        // Reached only when no loaded row carries the id.
        throw new AssertionError("no row for claim " + claimsId);
    }

    private void setUpPeasant(String name) throws Exception {
        token = AppTestSupport.staffToken();
        // The nanoTime suffix gives each call a user name that no earlier run on the same server
        // has used.
        peasantUser = "cl" + System.nanoTime();
        peasantId = AppTestSupport.createPeasant(peasantUser, name).getString("id");
    }

    @Test
    public void claimsTabListsClaimsAndOpensThem() throws Exception {
        setUpPeasant("列表张三");
        claim(4, false);
        String unfinished = claim(3, false);
        NavigationActivity nav = openClaimsTab(AppTestSupport.STAFF_USER, AppTestSupport.STAFF_PASSWORD);
        ListView list = nav.findViewById(R.id.claims_list);
        // Row 0 is expected to be a claim of this peasant carrying the "新建未完成" warning. Row 1 is
        // expected to show "肥猪险" for the FATTEN type.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("列表张三", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("新建未完成", ((TextView) first.findViewById(R.id.warning_text)).getText().toString());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("肥猪险", ((TextView) second.findViewById(R.id.type)).getText().toString());

        Intent open = tapClaim(nav, unfinished);
        // A step-3 claim is expected to open the confirm screen. The recorded intent is then
        // started by hand to check that the claim loads.
        assertEquals(ClaimsConfirmActivity.class.getName(), open.getComponent().getClassName());
        ClaimsConfirmActivity confirm = AppTestSupport.start(ClaimsConfirmActivity.class, open);
        TextView name = confirm.findViewById(R.id.peasant_name);
        AppTestSupport.waitUntil("claim loaded", () -> "列表张三".equals(name.getText().toString()));

        nav.findViewById(R.id.add_claims).performClick();
        Intent add = AppTestSupport.nextStarted(nav);
        // As staff, "add" first goes to peasant selection and marks the flow with type "理赔".
        assertEquals(SelectPeasantActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("理赔", add.getStringExtra("type"));

        // a peasant sees only their own claims and files for themselves
        NavigationActivity own = openClaimsTab(peasantUser, peasantUser);
        // 2 is exactly the two claims added above for this peasant.
        assertEquals(2, ((ListView) own.findViewById(R.id.claims_list)).getAdapter().getCount());
        own.findViewById(R.id.add_claims).performClick();
        Intent ownAdd = AppTestSupport.nextStarted(own);
        // A peasant's own "add" skips peasant selection and passes their own id as "peasantId".
        assertEquals(ClaimsEffectiveInsureActivity.class.getName(), ownAdd.getComponent().getClassName());
        assertEquals(peasantId, ownAdd.getStringExtra("peasantId"));
    }

    /** Step 1 picks the type, step 2 the photo screen of its kind, step 3 confirms, any other step shows the detail. */
    @Test
    public void rowOpensTheScreenOfItsStep() throws Exception {
        setUpPeasant("路由李四");
        String[] ids = {claim(1, false), claim(2, false), claim(2, true), claim(3, true), claim(4, false), claim(5, true)};
        // screens runs parallel to ids: claim i is expected to open screens[i]. Step 2 splits on
        // isLargeClaims, while steps 4 and 5 both open the detail screen.
        Class<?>[] screens = {ClaimsSelectTypeActivity.class, ClaimsTakeDeadPigPhotoActivity.class,
                ClaimsLargeTakeDeadPigPhotoActivity.class, ClaimsConfirmActivity.class, ClaimsDetailActivity.class,
                ClaimsDetailActivity.class};
        NavigationActivity nav = openClaimsTab(AppTestSupport.STAFF_USER, AppTestSupport.STAFF_PASSWORD);
        for (int i = 0; i < ids.length; i++) {
            Intent open = tapClaim(nav, ids[i]);
            assertEquals("step row " + i, screens[i].getName(), open.getComponent().getClassName());
            // Whatever the screen, the tapped claim's id travels as the "claimsId" extra.
            assertEquals(ids[i], open.getStringExtra("claimsId"));
        }
    }

    /** A next page that fails is loaded on the next scroll; a pull-to-refresh that fails stops spinning. */
    @Test
    public void failedPageAndRefreshAreTakenUpAgain() throws Exception {
        setUpPeasant("翻页王五");
        // 21 claims are meant to give the list a next page to load beyond its first.
        for (int i = 0; i < 21; i++) {
            claim(4, false);
        }
        NavigationActivity nav = openClaimsTab(peasantUser, peasantUser);
        AppTestSupport.takeUpFailures(nav.findViewById(R.id.claims_list), nav.findViewById(R.id.pull_to_refresh));
    }
}
