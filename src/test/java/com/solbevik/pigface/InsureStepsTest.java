/*
 * Drives the insurance screens under Robolectric against the test server that AppTestSupport
 * reaches: the type step, the environment-photo step, the house-photo step it leads to, and the
 * confirm step. Each test logs in as staff and creates a fresh peasant. It then starts an activity
 * with an intent shaped like the one the previous screen sends and clicks its buttons. Finally it
 * checks both the intent started next and the record the server holds, read back through
 * serverCall. The helpers save, records, text and lastStarted are shared by the tests; lastStarted
 * drains every queued start, so later calls see only new ones.
 */
package com.solbevik.pigface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.devil.library.media.MediaSelectorManager;
import com.solbevik.pigface.enums.PicsType;
import com.solbevik.pigface.model.ColonyHouseForm;
import com.solbevik.pigface.model.PicturesForm;
import com.solbevik.pigface.model.PicturesVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The type step, the environment-photo step and the confirm step of an insurance.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InsureStepsTest {

    /**
     * Without a chosen type, next only shows a warning and starts nothing. Saving twice after
     * switching from fatten to fertile updates one record rather than adding a second. A row
     * reopened by insuranceId loads its fields from the server.
     */
    @Test
    public void typeStepSavesOneRecordAndGoesOn() throws Exception {
        JSONObject peasant = loginWithPeasant("赵六");
        Intent intent = new Intent(); // as SelectPeasantActivity.toInsure sends it
        intent.putExtra("peasantUserId", peasant.getString("id"));
        intent.putExtra("name", "赵六");
        intent.putExtra("idNumberNo", "11010519491231002X");
        intent.putExtra("phoneNumber", "13912345678");
        intent.putExtra("address", "测试村");
        intent.putExtra("type", "投保");
        InsureSelectTypeActivity activity = AppTestSupport.start(InsureSelectTypeActivity.class, intent);
        assertEquals("11010519491231002X", text(activity, R.id.id_number_no));
        activity.findViewById(R.id.next_step).performClick();
        assertEquals("请点击选择", text(activity, R.id.warning));
        // The warning blocks navigation, so no activity start is queued.
        assertNull(lastStarted(activity));

        activity.findViewById(R.id.fatten).performClick();
        save(activity);
        // The second save reuses the id the first one created, so the peasant still has a single
        // record, holding the latest type.
        activity.findViewById(R.id.fertile).performClick();
        save(activity);
        JSONArray records = records(peasant);
        assertEquals(1, records.size());
        assertEquals("FERTILE", records.getJSONObject(0).getString("type"));
        String id = records.getJSONObject(0).getString("id");

        activity.findViewById(R.id.next_step).performClick();
        Intent next = lastStarted(activity);
        assertEquals(InsureEnvironmentPhotoActivity.class.getName(), next.getComponent().getClassName());
        // The type step reports itself as step 1 to the next screen.
        assertEquals(1, next.getIntExtra("lastStep", 0));
        assertEquals(id, next.getStringExtra("insuranceId"));
        assertEquals(peasant.getString("id"), next.getStringExtra("peasantUserId"));
        assertEquals("赵六", next.getStringExtra("name"));
        // The intent carries the displayed label of the type, while the server stores the enum
        // name checked above.
        assertEquals("能繁母猪险", next.getStringExtra("type"));

        InsureSelectTypeActivity reopened = AppTestSupport.start(InsureSelectTypeActivity.class,
                new Intent().putExtra("insuranceId", id)); // as the insure list opens a step-1 row
        // The reopened record is fetched asynchronously, so its fields stay empty until the lookup
        // answers.
        AppTestSupport.waitUntil("record loaded", () -> "赵六".equals(text(reopened, R.id.peasant_name)));
        assertEquals("13912345678", text(reopened, R.id.phone_number));
        reopened.findViewById(R.id.next_step).performClick();
        assertEquals("能繁母猪险", lastStarted(reopened).getStringExtra("type"));
    }

    /**
     * Each photo taken on this step becomes one colony house. Saving stores step 2 with one house
     * per photo. The house-photo step then shows each environment photo as its house's first
     * picture, with the second slot empty.
     */
    @Test
    public void environmentStepPhotosBecomeHousesThatGoOnToConfirm() throws Exception {
        JSONObject peasant = loginWithPeasant("钱七");
        // The fixed location gives the photo address checked below, formatted to four decimals:
        // 31.2 becomes 31.2000 and 121.5 becomes 121.5000.
        AppTestSupport.setLocation(31.2, 121.5);
        InsureSelectTypeActivity typeStep = AppTestSupport.start(InsureSelectTypeActivity.class,
                new Intent().putExtra("peasantUserId", peasant.getString("id")).putExtra("name", "钱七"));
        typeStep.findViewById(R.id.fatten).performClick();
        typeStep.findViewById(R.id.next_step).performClick();
        // The intent the type step queued is reused, so this screen starts with exactly the extras
        // the app would pass.
        InsureEnvironmentPhotoActivity activity = AppTestSupport.start(InsureEnvironmentPhotoActivity.class, lastStarted(typeStep));
        assertEquals("肥猪险", text(activity, R.id.type));
        activity.findViewById(R.id.next_step).performClick();
        // Lets the main looper show the dialog before its text is looked up.
        AppTestSupport.idle();
        assertNotNull(AppTestSupport.dialogText("必须拍摄至少一张环境图片"));

        GridView grid = activity.findViewById(R.id.environment_photo_grid_view);
        for (int photos = 1; photos <= 2; photos++) {
            activity.findViewById(R.id.take_photo_btn).performClick();
            // Copied into an effectively final local because the lambda below cannot capture the
            // loop variable.
            int shown = photos;
            // Each upload finishes asynchronously, and the grid grows by one child per finished
            // photo.
            AppTestSupport.waitUntil("photo uploaded", () -> grid.getChildCount() == shown);
        }
        save(activity);
        JSONArray records = records(peasant);
        assertEquals(1, records.size());
        String id = records.getJSONObject(0).getString("id");
        JSONObject saved = (JSONObject) AppTestSupport.serverCall("/insurance/getById", AppTestSupport.staffToken(), "id", id);
        assertEquals(2, saved.getIntValue("step"));
        JSONArray savedHouses = saved.getJSONArray("colonyHouseVOList");
        assertEquals(2, savedHouses.size());
        // Index 1 is the second house, which holds the second photo as its only environment
        // picture.
        JSONObject photo = savedHouses.getJSONObject(1).getJSONArray("environmentPictureList").getJSONObject(0);
        assertEquals("北纬31.2000 东经121.5000附近", photo.getString("address"));
        assertEquals(PicsType.PIG_ENVIRONMENT.name(), photo.getString("type"));

        activity.findViewById(R.id.next_step).performClick();
        Intent next = lastStarted(activity);
        assertEquals(2, next.getIntExtra("lastStep", 0));
        assertEquals(id, next.getStringExtra("insuranceId"));
        InsureHousePhotoActivity houses = AppTestSupport.start(InsureHousePhotoActivity.class, next);
        for (int house = 0; house < 2; house++) {
            assertEquals(photo(activity, house).getUrl(), InsureHousePhotoTest.photo(houses, house, 0).getUrl());
            // The farm-picture slot after the environment photo starts without a URL.
            assertNull(InsureHousePhotoTest.photo(houses, house, 1).getUrl());
        }

        InsureHousePhotoActivity reopened = AppTestSupport.start(InsureHousePhotoActivity.class,
                new Intent().putExtra("insuranceId", id)); // as the insure list opens a step-2 row
        ListView list = reopened.findViewById(R.id.colony_house_list);
        AppTestSupport.waitUntil("record loaded", () -> list.getChildCount() == 2);
        assertEquals(photo(activity, 1).getUrl(), InsureHousePhotoTest.photo(reopened, 1, 0).getUrl());
        // The two shots below, one per house, are expected to add up to the aiNum of 6 checked at
        // the end.
        InsureHousePhotoTest.scene("three", 3);
        InsureHousePhotoTest.shoot(reopened, 0, 1);
        InsureHousePhotoTest.shoot(reopened, 1, 1);
        // Cleared so the scene does not leak into later tests that share the JVM.
        System.clearProperty(MediaSelectorManager.SCENE_PROPERTY);
        reopened.findViewById(R.id.next_step).performClick();
        Intent confirm = lastStarted(reopened);
        assertEquals(InsureNumConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        // colonyHouseNum counts houses, here one per environment photo.
        assertEquals(2, confirm.getIntExtra("colonyHouseNum", 0));
        assertEquals(6, confirm.getIntExtra("aiNum", 0));
    }

    /** A photo taken after the record's lookup failed is shown in the grid. */
    @Test
    public void environmentPhotoShownAfterFailedLookup() throws Exception {
        JSONObject peasant = loginWithPeasant("李九");
        AppTestSupport.setLocation(31.2, 121.5);
        // Creates a step-2 record directly on the server, so the screen has something to look up.
        String id = ((JSONObject) AppTestSupport.serverCall("/insurance/add", AppTestSupport.staffToken(),
                "peasantUserId", peasant.getString("id"), "type", "FATTEN", "step", "2")).getString("id");
        // A one-element array lets the lambda hand the started activity back out.
        InsureEnvironmentPhotoActivity[] opened = new InsureEnvironmentPhotoActivity[1];
        // Baseline count; the failed lookup is recognised by a new toast appearing.
        int toasts = ShadowToast.shownToastCount();
        AppTestSupport.whileServerDown(() -> {
            opened[0] = AppTestSupport.start(InsureEnvironmentPhotoActivity.class, new Intent().putExtra("insuranceId", id));
            AppTestSupport.waitUntil("lookup failed", () -> ShadowToast.shownToastCount() > toasts);
        });
        // The server is back up here, and the photo must still reach the grid even though the
        // record never loaded.
        opened[0].findViewById(R.id.take_photo_btn).performClick();
        GridView grid = opened[0].findViewById(R.id.environment_photo_grid_view);
        AppTestSupport.waitUntil("photo shown", () -> grid.getChildCount() == 1);
    }

    /**
     * Reads the item from the grid's adapter rather than its child views, so it yields the
     * PicturesVO with its URL.
     */
    private static PicturesVO photo(InsureEnvironmentPhotoActivity activity, int index) {
        return (PicturesVO) ((GridView) activity.findViewById(R.id.environment_photo_grid_view)).getAdapter().getItem(index);
    }

    /**
     * The confirm step shows the house count and AI total taken from the intent, and rejects an
     * empty count. On done it saves step 4 with the insured number and a policy number, then opens
     * the navigation activity on the insure tab.
     */
    @Test
    public void confirmSubmitsTheAiTotalAndIssuesThePolicy() throws Exception {
        JSONObject peasant = loginWithPeasant("孙八");
        String id = ((JSONObject) AppTestSupport.serverCall("/insurance/add", AppTestSupport.staffToken(),
                "peasantUserId", peasant.getString("id"), "type", "FATTEN", "step", "3")).getString("id");
        PicturesForm environment = new PicturesForm();
        environment.setUrl("http://127.0.0.1/e.jpg");
        PicturesForm farm = new PicturesForm();
        farm.setUrl("http://127.0.0.1/f.jpg");
        // This AI count of 7 matches the aiNum extra and the confirm number shown below.
        farm.setPigAiNumber(7);
        ColonyHouseForm house = new ColonyHouseForm();
        house.setEnvironmentPictureList(Collections.singletonList(environment));
        house.setFarmPictureList(Collections.singletonList(farm));
        Intent intent = new Intent(); // as InsureHousePhotoActivity's next sends it
        intent.putExtra("lastStep", 3);
        intent.putExtra("insuranceId", id);
        intent.putExtra("peasantUserId", peasant.getString("id"));
        intent.putExtra("name", "孙八");
        intent.putExtra("type", "肥猪险");
        intent.putExtra("latitude", "30.5");
        intent.putExtra("longitude", "114.3");
        intent.putExtra("address", "北纬30.5000 东经114.3000附近");
        intent.putExtra("aiNum", 7);
        intent.putExtra("colonyHouseFormList", new ArrayList<>(Collections.singletonList(house)));
        intent.putExtra("colonyHouseNum", 1);
        InsureNumConfirmActivity activity = AppTestSupport.start(InsureNumConfirmActivity.class, intent);
        assertEquals("共 1 个", text(activity, R.id.colony_house_num));
        assertEquals("7", text(activity, R.id.insure_num));

        ((TextView) activity.findViewById(R.id.insure_num)).setText("");
        activity.findViewById(R.id.done).performClick();
        assertEquals("请输入确认投保数", text(activity, R.id.errorMsg));
        ((TextView) activity.findViewById(R.id.insure_num)).setText("7");
        activity.findViewById(R.id.done).performClick();
        Intent[] next = new Intent[1];
        // The intent is stored inside the condition so the one that ended the wait is kept. The
        // start only happens after the server answers.
        AppTestSupport.waitUntil("insure tab", () -> (next[0] = AppTestSupport.nextStarted(activity)) != null);
        assertEquals(NavigationActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(R.id.navigation_insure, next[0].getIntExtra("fragment", 0));
        JSONObject saved = (JSONObject) AppTestSupport.serverCall("/insurance/getById", AppTestSupport.staffToken(), "id", id);
        assertEquals(4, saved.getIntValue("step"));
        assertEquals(7, saved.getIntValue("insuredNumber"));
        assertNotNull(saved.getString("policyNo"));
        // The farm pictures passed in the intent are saved with the record's house.
        assertEquals(1, saved.getJSONArray("colonyHouseVOList").getJSONObject(0).getJSONArray("farmPictureList").size());
    }

    /**
     * Logs in as staff and drops the starts the login queued. It then creates a peasant with a
     * nanoTime-based username, so repeated runs never collide on a name.
     */
    private static JSONObject loginWithPeasant(String name) throws Exception {
        lastStarted(AppTestSupport.loginAsStaff());
        return AppTestSupport.createPeasant("st" + System.nanoTime(), name);
    }

    /**
     * Fetches the server's page of insurance records for the peasant, used to count records and
     * read their ids.
     */
    private static JSONArray records(JSONObject peasant) throws Exception {
        return ((JSONObject) AppTestSupport.serverCall("/insurance/pageByPeasantId", AppTestSupport.staffToken(),
                "peasantUserId", peasant.getString("id"))).getJSONArray("records");
    }

    /** Taps 保存进度 and waits for the toast that tells it is saved. */
    private static void save(Activity activity) {
        // Baseline count, so the wait needs a new toast rather than any earlier one.
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(R.id.save_progress).performClick();
        AppTestSupport.waitUntil("saved", () -> ShadowToast.shownToastCount() > shown);
        assertEquals("进度保存成功", ShadowToast.getTextOfLatestToast());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The latest activity start (and forgets the earlier ones). */
    private static Intent lastStarted(Activity activity) {
        // The first call yields the most recent start.
        Intent last = AppTestSupport.nextStarted(activity);
        // The loop body is empty because each nextStarted call itself removes a queued intent;
        // draining means a later call sees only newer starts.
        while (AppTestSupport.nextStarted(activity) != null) {
            continue;
        }
        return last;
    }

}
