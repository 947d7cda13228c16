/*
 * Checks claim step 1 when it is started the way a "skip" caller starts it: with peasant details
 * as extras and no claim id. The test checks these steps in order. Next with no type warns and
 * starts nothing. A first save adds a claim, and a second save updates that same claim. Next hands
 * the claim to the large photo screen. A screen started with only claimsId reloads the peasant and
 * the type from the server. claimsOf reads the peasant's claims back with the staff token.
 */
package com.solbevik.pigface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Claim step 1 (ClaimsSelectTypeActivity) as "skip" opens it; save adds, then updates; next; reload. */
@RunWith(RobolectricTestRunner.class)
public class ClaimsSelectTypeTest {

    private static JSONArray claimsOf(String token, String peasantId) throws Exception {
        return ((JSONObject) AppTestSupport.serverCall("/claims/pageByPeasantId", token, "peasantUserId", peasantId))
                .getJSONArray("records");
    }

    @Test
    public void typeIsSavedThenUpdatedAndHandedOn() throws Exception {
        AppTestSupport.loginAsStaff();
        String token = AppTestSupport.staffToken();
        JSONObject peasant = AppTestSupport.createPeasant("st" + System.nanoTime(), "类型赵六");
        String peasantId = peasant.getString("id");
        Intent skip = new Intent(RuntimeEnvironment.getApplication(), ClaimsSelectTypeActivity.class);
        skip.putExtra("peasantUserId", peasantId);
        skip.putExtra("name", "类型赵六");
        skip.putExtra("idNumberNo", peasant.getString("idNumber"));
        skip.putExtra("phoneNumber", peasant.getString("phone"));
        skip.putExtra("address", peasant.getString("address"));
        skip.putExtra("isLargeClaims", true);
        ClaimsSelectTypeActivity activity = AppTestSupport.start(ClaimsSelectTypeActivity.class, skip);
        assertEquals("类型赵六", ((TextView) activity.findViewById(R.id.peasant_name)).getText().toString());

        // Drains the intents recorded so far, so that the later null check and next check see only
        // starts made by next_step.
        while (AppTestSupport.nextStarted(activity) != null) {
            // the login's starts
        }
        activity.findViewById(R.id.next_step).performClick();
        assertEquals("请点击选择", ((TextView) activity.findViewById(R.id.warning)).getText().toString());
        // The "请点击选择" warning comes with no started screen.
        assertNull(AppTestSupport.nextStarted(activity));

        activity.findViewById(R.id.fatten).performClick();
        activity.findViewById(R.id.save_progress).performClick();
        // Toast counts are cumulative across the test: 1 marks the first save done, and 2 marks
        // the second.
        AppTestSupport.waitUntil("claim added", () -> ShadowToast.shownToastCount() == 1);
        assertEquals("FATTEN", claimsOf(token, peasantId).getJSONObject(0).getString("type"));
        activity.findViewById(R.id.fertile).performClick();
        activity.findViewById(R.id.save_progress).performClick();
        AppTestSupport.waitUntil("claim updated", () -> ShadowToast.shownToastCount() == 2);
        JSONArray claims = claimsOf(token, peasantId);
        // Still exactly one claim, so the second save updated the first instead of adding another.
        assertEquals(1, claims.size());
        JSONObject claim = claims.getJSONObject(0);
        assertEquals("FERTILE", claim.getString("type"));
        assertEquals(1, claim.getIntValue("step"));
        // The large flag comes from the start extra, not from any tap.
        assertTrue(claim.getBooleanValue("isLargeClaims"));

        activity.findViewById(R.id.next_step).performClick();
        Intent next = AppTestSupport.nextStarted(activity);
        // A large claim is routed to the large photo screen. The type travels as its shown name:
        // FERTILE becomes "能繁母猪险".
        assertEquals(ClaimsLargeTakeDeadPigPhotoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(claim.getString("id"), next.getStringExtra("claimsId"));
        assertEquals(peasantId, next.getStringExtra("peasantUserId"));
        assertEquals("能繁母猪险", next.getStringExtra("type"));
        assertEquals(1, next.getIntExtra("lastStep", 0));

        Intent reopen = new Intent(RuntimeEnvironment.getApplication(), ClaimsSelectTypeActivity.class);
        reopen.putExtra("claimsId", claim.getString("id"));
        // Started with only claimsId, the screen has no extras to show. The name appearing means
        // it was loaded from the server.
        ClaimsSelectTypeActivity again = AppTestSupport.start(ClaimsSelectTypeActivity.class, reopen);
        TextView name = again.findViewById(R.id.peasant_name);
        AppTestSupport.waitUntil("claim reloaded", () -> "类型赵六".equals(name.getText().toString()));
        again.findViewById(R.id.next_step).performClick();
        // The stored FERTILE type must come back as "能繁母猪险" without tapping a type.
        assertEquals("能繁母猪险", AppTestSupport.nextStarted(again).getStringExtra("type"));
    }
}
