/*
 * Robolectric tests of InsureHousePhotoActivity, where each house row has a strip of photo slots.
 * Slot 0 takes an environment photo and later slots take farm photos whose pig count arrives after
 * upload. Each test opens the screen through openHouseScreen for a fresh peasant at a fixed
 * location and chooses the camera's picture with scene. Slots are driven with shoot or tapSlot,
 * which tap a slot's take_photo view and pick a choice in the dialog. photo and grid read slot
 * data out of the list's row views, so they work only on rows laid out as children. putCameraBack
 * clears the scene property after each test so a picture never carries into the next.
 */
package com.solbevik.pigface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.devil.library.media.MediaSelectorManager;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogMenuItemView;
import com.solbevik.pigface.enums.PicsType;
import com.solbevik.pigface.model.ColonyHouseForm;
import com.solbevik.pigface.model.ColonyHouseVO;
import com.solbevik.pigface.model.PicturesVO;
import com.solbevik.pigface.net.RequestManager;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataHandle;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * House photos of an insurance, the AI total and photo split it hands on, and the AI count.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InsureHousePhotoTest {

    @After
    public void putCameraBack() {
        // As an @After method this runs even when the test fails.
        System.clearProperty(MediaSelectorManager.SCENE_PROPERTY);
    }

    @Test
    public void housesPhotographedCountedSavedAndHandedOn() throws Exception {
        InsureHousePhotoActivity activity = openHouseScreen();
        // The camera will answer this three-pig picture, and the gallery pick below uses the same
        // file.
        File pigs = scene("three", 3);
        shoot(activity, 0, 0);
        shoot(activity, 0, 1);
        // The third slot is filled from the gallery instead of the camera.
        tapSlot(activity, 0, 2, "从相册中选择");
        AppTestSupport.pickFromGallery(pigs);
        // The pig count is filled in asynchronously after the upload, so the test waits for it
        // before comparing.
        AppTestSupport.waitUntil("gallery photo counted", () -> photo(activity, 0, 2).getPigAiNumber() != null);
        assertEquals(3, (int) photo(activity, 0, 2).getPigAiNumber());

        ListView houses = activity.findViewById(R.id.colony_house_list);
        activity.findViewById(R.id.add_house).performClick();
        AppTestSupport.idle();
        assertEquals(2, houses.getChildCount());
        // The added row must lie within the list's height, that is, be visible.
        assertTrue("house 2 shown", houses.getChildAt(1).getBottom() <= houses.getHeight());
        houses.getChildAt(1).findViewById(R.id.delete_house).performClick();
        AppTestSupport.idle();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除");
        // The adapter's count is checked, not the child views, which may still show the removed
        // row.
        assertEquals(1, houses.getAdapter().getCount());

        // Saving reloads the list with a new adapter, so a change of adapter identity marks the
        // end of save and reload.
        ListAdapter before = houses.getAdapter();
        activity.findViewById(R.id.save_progress).performClick();
        AppTestSupport.waitUntil("saved and reloaded", () -> houses.getAdapter() != before);
        assertEquals("进度保存成功", ShadowToast.getTextOfLatestToast());
        String peasantId = activity.getIntent().getStringExtra("peasantUserId");
        JSONArray records = ((JSONObject) AppTestSupport.serverCall("/insurance/pageByPeasantId",
                AppTestSupport.staffToken(), "peasantUserId", peasantId)).getJSONArray("records");
        assertEquals(1, records.size());
        JSONObject saved = (JSONObject) AppTestSupport.serverCall("/insurance/getById", AppTestSupport.staffToken(),
                "id", records.getJSONObject(0).getString("id"));
        // 6 = 3 pigs from the camera slot + 3 from the gallery slot; the environment slot adds
        // nothing. The house holds 1 environment and 2 farm photos.
        assertEquals(6, saved.getIntValue("aiNumber"));
        JSONObject house = saved.getJSONArray("colonyHouseVOList").getJSONObject(0);
        assertEquals(1, house.getJSONArray("environmentPictureList").size());
        assertEquals(2, house.getJSONArray("farmPictureList").size());

        activity.findViewById(R.id.next_step).performClick();
        // Only the latest start matters, and earlier starts are discarded.
        Intent next = lastStarted(activity);
        assertEquals(InsureNumConfirmActivity.class.getName(), next.getComponent().getClassName());
        // The next step receives the AI total 6, one house, the saved insurance id and the address
        // written from 30.5, 114.3.
        assertEquals(6, next.getIntExtra("aiNum", 0));
        assertEquals(1, next.getIntExtra("colonyHouseNum", 0));
        assertEquals(saved.getString("id"), next.getStringExtra("insuranceId"));
        assertEquals("北纬30.5000 东经114.3000附近", next.getStringExtra("address"));
    }

    /** updateAiNum / pics2HouseAndEnvironment through next: photo hints per house, counts summed, blank slots left out. */
    @Test
    public void nextChecksEachHouseSumsCountsAndSplitsPhotos() throws Exception {
        // House 1 gets an environment photo and a three-pig farm photo; house 2 is added empty, so
        // each press of next reports the first missing kind of photo for house 2.
        InsureHousePhotoActivity activity = openHouseScreen();
        scene("three", 3);
        shoot(activity, 0, 0);
        shoot(activity, 0, 1);
        activity.findViewById(R.id.add_house).performClick();
        AppTestSupport.idle();
        activity.findViewById(R.id.next_step).performClick();
        AppTestSupport.idle();
        assertNotNull(AppTestSupport.dialogText("圈舍2 必须拍摄至少一张 环境照片"));
        shoot(activity, 1, 0);
        activity.findViewById(R.id.next_step).performClick();
        AppTestSupport.idle();
        assertNotNull(AppTestSupport.dialogText("圈舍2 必须拍摄至少一张 点数照片"));
        // The scene switches to one pig before house 2's farm shot, so the total becomes 3 + 1 =
        // 4.
        scene("one", 1);
        shoot(activity, 1, 1);
        // The blocked presses of next started nothing, and this also clears any starts made up to
        // now.
        assertNull(lastStarted(activity));

        activity.findViewById(R.id.next_step).performClick();
        Intent next = lastStarted(activity);
        assertEquals(4, next.getIntExtra("aiNum", 0));
        assertEquals(2, next.getIntExtra("colonyHouseNum", 0));
        @SuppressWarnings("unchecked")
        List<ColonyHouseForm> forms = (List<ColonyHouseForm>) next.getSerializableExtra("colonyHouseFormList");
        // Each form holds exactly one photo of each kind, so the blank trailing slot of every
        // house was left out.
        for (ColonyHouseForm form : forms) {
            assertEquals(1, form.getEnvironmentPictureList().size());
            assertEquals(PicsType.PIG_ENVIRONMENT, form.getEnvironmentPictureList().get(0).getType());
            assertEquals(1, form.getFarmPictureList().size());
            assertEquals(PicsType.PIG_FARM, form.getFarmPictureList().get(0).getType());
        }
        // House 2's farm photo keeps its own count of 1.
        assertEquals(1, (int) forms.get(1).getFarmPictureList().get(0).getPigAiNumber());
    }

    /** The app's own count call answers 3 for a picture of three separate pink pigs. */
    @Test
    public void countCallFindsThreePigs() throws Exception {
        AppTestSupport.loginAsStaff();
        // A one-element array lets the anonymous listener hand back the answer; a failure also
        // ends the wait, and the count check then fails.
        final Object[] answer = new Object[1];
        RequestManager.getInstance().count(AppTestSupport.pigsPicture("count", 3).getAbsolutePath(),
                new DisposeDataHandle(new DisposeDataListener() {
                    public void onSuccess(Object responseObj) {
                        answer[0] = responseObj;
                    }

                    public void onFailure(Object responseObj) {
                        answer[0] = responseObj;
                    }
                }));
        AppTestSupport.waitUntil("count answer", () -> answer[0] != null);
        assertEquals(3, ((JSONObject) answer[0]).getIntValue("pigCount"));
    }

    /** A cell recycled from a photo to a blank slot drops the photo and its tap; one recycled the other way shows its delete icon. */
    @Test
    public void recycledCellsShowTheirOwnSlot() throws Exception {
        InsureHousePhotoActivity activity = openHouseScreen();
        scene("three", 3);
        shoot(activity, 0, 0);
        shoot(activity, 0, 1);
        GridView grid = grid(activity, 0);
        // Child 1 holds the photo just taken; child 2 is the blank slot that follows.
        View filled = grid.getChildAt(1);
        ImageView image = filled.findViewById(R.id.image);
        AppTestSupport.waitUntil("photo shown", () -> image.getDrawable() != null);
        View blank = grid.getChildAt(2);

        // Passing the filled cell as convertView for position 2 makes the adapter recycle it, as a
        // scrolling grid would.
        grid.getAdapter().getView(2, filled, grid);
        AppTestSupport.idle();
        assertNull(image.getDrawable());
        assertFalse(image.hasOnClickListeners());
        // The image must not be clickable, so a tap falls through to the take-photo text beneath
        // it.
        assertFalse("a tap reaches the take-photo text", image.isClickable());
        // The blank cell recycled for the filled slot must show the delete icon.
        grid.getAdapter().getView(1, blank, grid);
        assertNotNull(((ImageView) blank.findViewById(R.id.delete)).getDrawable());
    }

    /** Two pictures picked at the blank slot, the first unreadable: the second takes that slot. */
    @Test
    public void galleryPickAfterFailedUploadTakesTheBlankSlot() throws Exception {
        InsureHousePhotoActivity activity = openHouseScreen();
        tapSlot(activity, 0, 1, "从相册中选择");
        List<LocalMedia> picked = new ArrayList<>();
        // The first file is never created in the cache directory, so its upload fails; the second
        // is a three-pig picture.
        for (File file : new File[]{new File(activity.getCacheDir(), "gone.png"), AppTestSupport.pigsPicture("three", 3)}) {
            LocalMedia media = new LocalMedia();
            media.setPath(file.getAbsolutePath());
            media.setRealPath(file.getAbsolutePath());
            media.setMimeType("image/png");
            picked.add(media);
        }
        // Calls the picker's static result listener directly with both items, as the gallery does
        // after a multi-select.
        PictureSelectionConfig.listener.onResult(picked);
        AppTestSupport.waitUntil("second picture counted", () -> photo(activity, 0, 1).getPigAiNumber() != null);
        assertEquals(3, (int) photo(activity, 0, 1).getPigAiNumber());
        // A count of 3 (environment slot, the filled slot and one blank) shows that only one of
        // the two picks took a slot.
        assertEquals(3, grid(activity, 0).getAdapter().getCount());
    }

    /** A bound row's photo strip is scrolled to its right end on the UI thread. */
    @Test
    public void photoStripScrollsOnTheUiThread() throws Exception {
        InsureHousePhotoActivity activity = openHouseScreen();
        ListView houses = activity.findViewById(R.id.colony_house_list);
        // Four blank slots are added straight to the first house's data before the rebind.
        List<PicturesVO> slots = ((ColonyHouseVO) houses.getAdapter().getItem(0)).getPicturesVOList();
        for (int i = 0; i < 4; i++) { // a house with more slots than the screen is wide
            slots.add(new PicturesVO());
        }
        HorizontalScrollView strip = houses.getChildAt(0).findViewById(R.id.horizontal_scroll_view);
        // Without smooth scrolling the strip jumps to the end in one step, so one scroll event is
        // enough.
        strip.setSmoothScrollingEnabled(false);
        List<Thread> scrolledOn = new CopyOnWriteArrayList<>();
        // Records the thread of each scroll change, to compare with the main looper's thread.
        strip.setOnScrollChangeListener((v, x, y, oldX, oldY) -> scrolledOn.add(Thread.currentThread()));
        ((BaseAdapter) houses.getAdapter()).notifyDataSetChanged();
        // Each poll advances the main looper 100 ms so a posted scroll can run.
        AppTestSupport.waitUntil("strip scrolled", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !scrolledOn.isEmpty();
        });
        assertEquals(Looper.getMainLooper().getThread(), scrolledOn.get(0));
        assertFalse("at the right end", strip.canScrollHorizontally(1));
    }

    /** Logs in, and opens the screen as step 1's next does, for a new peasant at a known place. */
    private static InsureHousePhotoActivity openHouseScreen() throws Exception {
        AppTestSupport.loginAsStaff();
        JSONObject peasant = AppTestSupport.createPeasant("hp" + System.nanoTime(), "王五");
        AppTestSupport.setLocation(30.5, 114.3);
        // The extras match step 1's next: lastStep 1, no insurance id yet because the insurance is
        // new, plus the peasant's id, name and type label.
        Intent intent = new Intent();
        intent.putExtra("lastStep", 1);
        intent.putExtra("insuranceId", (String) null);
        intent.putExtra("peasantUserId", peasant.getString("id"));
        intent.putExtra("name", "王五");
        intent.putExtra("type", "肥猪险");
        InsureHousePhotoActivity activity = AppTestSupport.start(InsureHousePhotoActivity.class, intent);
        assertEquals("王五", ((TextView) activity.findViewById(R.id.peasant_name)).getText().toString());
        // Clears starts made while the screen opened, so later lastStarted calls see only the
        // test's own.
        lastStarted(activity);
        return activity;
    }

    static File scene(String name, int pigs) throws Exception {
        File file = AppTestSupport.pigsPicture(name, pigs);
        // Setting the path under this property is how later camera shots receive this picture,
        // until putCameraBack clears it.
        System.setProperty(MediaSelectorManager.SCENE_PROPERTY, file.getAbsolutePath());
        return file;
    }

    /** Takes a photo by camera into the slot and waits for its upload (and count). */
    static void shoot(InsureHousePhotoActivity activity, int house, int pos) {
        tapSlot(activity, house, pos, "拍照");
        // The environment slot 0 is never counted, so the wait is for its URL; farm slots wait for
        // the pig count, which comes only after the upload.
        AppTestSupport.waitUntil("photo " + house + "/" + pos, () -> pos == 0
                ? photo(activity, house, 0).getUrl() != null : photo(activity, house, pos).getPigAiNumber() != null);
    }

    static PicturesVO photo(InsureHousePhotoActivity activity, int house, int pos) {
        return (PicturesVO) grid(activity, house).getAdapter().getItem(pos);
    }

    private static GridView grid(InsureHousePhotoActivity activity, int house) {
        ListView list = activity.findViewById(R.id.colony_house_list);
        // getChildAt(house) is the house's row only while the list is unscrolled, because child
        // indexes count visible rows.
        return list.getChildAt(house).findViewById(R.id.house_photo_list);
    }

    private static void tapSlot(InsureHousePhotoActivity activity, int house, int pos, String choice) {
        // Idling first lets the grid lay out its cells; idling after the tap lets the choice
        // dialog open.
        AppTestSupport.idle();
        grid(activity, house).getChildAt(pos).findViewById(R.id.take_photo).performClick();
        AppTestSupport.idle();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), choice);
    }

    /** The latest activity start (and forgets the earlier ones). */
    private static Intent lastStarted(InsureHousePhotoActivity activity) {
        // The first answer is kept, and the loop calls nextStarted until it returns null so no
        // older start is left for the next check.
        Intent last = AppTestSupport.nextStarted(activity);
        while (AppTestSupport.nextStarted(activity) != null) {
            continue;
        }
        return last;
    }

    /** Clicks the view showing the text (or the dialog item holding it). */
    private static void tap(View root, String text) {
        View v = AppTestSupport.findText(root, text);
        assertNotNull("no view with text " + text, v);
        // Climbs from the text view to the ancestor that handles clicks; a QMUI menu item view
        // takes the click itself even without a listener.
        while (!v.hasOnClickListeners() && !(v instanceof QMUIDialogMenuItemView)) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppTestSupport.idle();
    }

}
