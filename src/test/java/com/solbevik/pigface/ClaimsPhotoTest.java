/*
 * Checks the dead-pig photo screens of a normal claim and a large claim under Robolectric with
 * native graphics. Before camera taps, the "pigface.camera.scene" system property is set to a
 * picture's path, and clearScene removes it after each test. Gallery picks go through
 * AppTestSupport.pickFromGallery, or through PictureSelectionConfig.listener directly. intent()
 * logs in as staff, creates a peasant, sets a location fix and builds the start intent, and it
 * stores token and peasantId for later server calls. saveProgress reads the saved claim back from
 * the server. next() taps next and checks the hand-off to the confirm screen.
 */
package com.solbevik.pigface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DoubleUtils;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogMenuItemView;
import com.solbevik.pigface.model.PicturesVO;
import com.solbevik.pigface.util.StringUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Dead pig photos of a normal claim (ClaimsTakeDeadPigPhotoActivity) and a large one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClaimsPhotoTest {

    /** A pig's five slots: the text to tap, the label showing "重拍" once uploaded. */
    private static final int[][] SLOTS = {{R.id.pig_face, R.id.retake}, {R.id.pig_face_video, R.id.retake1},
            {R.id.whole_pig, R.id.retake2}, {R.id.group_photo, R.id.retake3}, {R.id.mark_part, R.id.retake4}};

    /**
     * Set by intent() and used by the server calls that follow it, including saveProgress.
     */
    private String token;
    private String peasantId;

    /**
     * System properties outlive a test, so without this a scene set here would carry into the next
     * test.
     */
    @After
    public void clearScene() {
        System.clearProperty("pigface.camera.scene");
    }

    /** The one view in the latest dialog that shows this text. */
    static View withText(String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any TextView whose text contains the string, ignoring case, so
        // the removeIf below keeps only exact matches.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !text.equals(((TextView) view).getText().toString()));
        // Exactly one exact match is required, so text that is ambiguous within a dialog fails
        // here instead of tapping the wrong view.
        assertEquals("views showing " + text, 1, found.size());
        return found.get(0);
    }

    /** Taps the text (or the item holding it) in the latest dialog. */
    static void tapInDialog(String text) {
        View view = withText(text);
        // Climbs from the matched text to the nearest ancestor with a click listener, or to a
        // QMUIDialogMenuItemView even without one. The unchecked cast of getParent assumes such an
        // ancestor exists.
        while (!view.hasOnClickListeners() && !(view instanceof QMUIDialogMenuItemView)) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppTestSupport.idle();
    }

    /** Gives the row's pig its five media: photos by camera or gallery, the video by camera. */
    static void takeMedia(AdapterView<?> list, int row, File picture, boolean gallery) {
        System.setProperty("pigface.camera.scene", picture.getAbsolutePath());
        for (int[] slot : SLOTS) {
            // getChildAt indexes the visible children, so row must be on screen.
            list.getChildAt(row).findViewById(slot[0]).performClick();
            AppTestSupport.idle();
            // The video slot gets no source dialog tap. Only photo slots choose between camera and
            // gallery.
            if (slot[0] != R.id.pig_face_video) {
                // A user's taps are seconds apart: PictureSelector ignores a second open within 800 ms.
                ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", 0L);
                tapInDialog(gallery ? "从相册中选择" : "拍照");
                if (gallery) {
                    // With a gallery pick, the dialog tap only opens the picker, and
                    // pickFromGallery then hands it the file.
                    AppTestSupport.pickFromGallery(picture);
                }
            }
            // A slot counts as done only when its label reads "重拍". Slots are therefore worked one
            // upload at a time, in SLOTS order.
            AppTestSupport.waitUntil("upload of a dead pig medium",
                    () -> "重拍".equals(((TextView) list.getChildAt(row).findViewById(slot[1])).getText().toString()));
        }
    }

    private Intent intent(Class<? extends Activity> screen, boolean large) throws Exception {
        AppTestSupport.loginAsStaff();
        token = AppTestSupport.staffToken();
        peasantId = AppTestSupport.createPeasant("ph" + System.nanoTime(), "拍照孙七").getString("id");
        // The normal-claim test later expects "30.25" as the latitude of the saved face picture,
        // which ties it to this fix.
        AppTestSupport.setLocation(30.25, 114.5);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("peasantUserId", peasantId);
        intent.putExtra("peasantName", "拍照孙七");
        intent.putExtra("type", "肥猪险");
        intent.putExtra("isLargeClaims", large);
        return intent;
    }

    /** Taps save; answers the claim the server holds once saved. */
    private JSONObject saveProgress(Activity activity) throws Exception {
        activity.findViewById(R.id.save_progress).performClick();
        // Success is read from the latest toast. idle then runs whatever the save posted
        // afterwards.
        AppTestSupport.waitUntil("claim saved", () -> "进度保存成功".equals(ShadowToast.getTextOfLatestToast()));
        AppTestSupport.idle();
        // Each test creates a new peasant and saves at most one claim, so record 0 is the claim
        // that was just saved.
        return ((JSONObject) AppTestSupport.serverCall("/claims/pageByPeasantId", token, "peasantUserId", peasantId))
                .getJSONArray("records").getJSONObject(0);
    }

    private static Intent next(Activity activity) {
        activity.findViewById(R.id.next_step).performClick();
        Intent next = AppTestSupport.nextStarted(activity);
        assertEquals(ClaimsConfirmActivity.class.getName(), next.getComponent().getClassName());
        // 2 is the photo step's number, which also matches the step the server holds after a save.
        assertEquals(2, next.getIntExtra("lastStep", 0));
        return next;
    }

    /** Opened as a row of ClaimsEffectiveInsureActivity opens it. */
    @Test
    public void normalClaimTakesFiveMediaPerPig() throws Exception {
        Intent intent = intent(ClaimsTakeDeadPigPhotoActivity.class, false);
        String insuranceId = ((JSONObject) AppTestSupport.serverCall("/insurance/add", token, "peasantUserId", peasantId,
                "type", "FATTEN", "insuredNumber", "40", "step", "4")).getString("id");
        intent.putExtra("insuranceId", insuranceId);
        // The surplus count of 40 is expected to show as "40 只".
        intent.putExtra("surplusInsureNum", 40);
        ClaimsTakeDeadPigPhotoActivity activity = AppTestSupport.start(ClaimsTakeDeadPigPhotoActivity.class, intent);
        AdapterView<?> list = activity.findViewById(R.id.dead_pig_list);
        assertEquals("40 只", ((TextView) activity.findViewById(R.id.surplus_insure_num)).getText().toString());

        // Next with no media taken shows a dialog naming pig 1 as unfinished, and "好的" dismisses
        // it.
        activity.findViewById(R.id.next_step).performClick();
        AppTestSupport.idle();
        withText("猪1\n 未完成拍摄");
        tapInDialog("好的");

        takeMedia(list, 0, AppTestSupport.pigsPicture("normal", 1), false);
        // Row 0's button adds a second pig. The new row's same button reads "删除" and, after a
        // confirm dialog, removes that row again.
        list.getChildAt(0).findViewById(R.id.add_dead_pig).performClick();
        AppTestSupport.idle();
        assertEquals(2, list.getCount());
        TextView delete = list.getChildAt(1).findViewById(R.id.add_dead_pig);
        assertEquals("删除", delete.getText().toString());
        delete.performClick();
        AppTestSupport.idle();
        tapInDialog("删除");
        assertEquals(1, list.getCount());

        JSONObject claim = saveProgress(activity);
        assertEquals(2, claim.getIntValue("step"));
        assertEquals(insuranceId, claim.getString("insuranceId"));
        JSONObject pig = claim.getJSONArray("claimsDeadPigList").getJSONObject(0);
        JSONObject face = pig.getJSONObject("pigFacePicture");
        assertEquals("30.25", face.getString("latitude"));
        assertTrue(pig.getJSONObject("pigFaceVideo").getString("url").endsWith(".mp4"));
        // the uploaded face is what the camera saw
        assertEquals(1, ((JSONObject) AppTestSupport.serverCall("/pigfaceAlgorithm/countByImg", token,
                "url", face.getString("url"))).getIntValue("pigCount"));

        Intent next = next(activity);
        assertEquals(claim.getString("id"), next.getStringExtra("claimsId"));
        assertEquals(insuranceId, next.getStringExtra("insuranceId"));
        // dataList is the rows as JSON text, and row 0's face URL must equal the one the server
        // saved.
        JSONArray rows = JSON.parseArray(next.getStringExtra("dataList"));
        assertEquals(face.getString("url"), rows.getJSONObject(0).getJSONObject("pigFacePicture").getString("url"));
    }

    /** Row 0's view recycled from a delete row is the add link again. */
    @Test
    public void firstRowRecycledFromADeleteRowAdds() throws Exception {
        ClaimsTakeDeadPigPhotoActivity activity = AppTestSupport.start(ClaimsTakeDeadPigPhotoActivity.class,
                intent(ClaimsTakeDeadPigPhotoActivity.class, false));
        ListView list = activity.findViewById(R.id.dead_pig_list);
        list.getChildAt(0).findViewById(R.id.add_dead_pig).performClick();
        AppTestSupport.idle();
        View deleteRow = list.getChildAt(1);
        assertEquals("删除", ((TextView) deleteRow.findViewById(R.id.add_dead_pig)).getText().toString());

        // Passing the delete row as convertView for position 0 checks that the adapter resets the
        // text and color to the add style rather than keeping the recycled ones.
        TextView add = list.getAdapter().getView(0, deleteRow, list).findViewById(R.id.add_dead_pig);
        assertEquals("添加", add.getText().toString());
        assertEquals(activity.getColor(R.color.button_color), add.getCurrentTextColor());
        add.performClick();
        AppTestSupport.idle();
        // 3 rows: the two that existed plus the one just added.
        assertEquals(3, list.getAdapter().getCount());
    }

    /** A picked picture, or one whose file is gone by the time it is uploaded. */
    private static LocalMedia media(File file) {
        // Path and real path both point at the file, so the upload reads it directly. A file
        // deleted beforehand makes that upload fail.
        LocalMedia media = new LocalMedia();
        media.setPath(file.getAbsolutePath());
        media.setRealPath(file.getAbsolutePath());
        media.setMimeType("image/png");
        return media;
    }

    private static boolean uploadThreadAlive() {
        // The scan looks at every live thread. A class-name prefix match also catches the
        // adapter's nested and anonymous classes, whose names extend it with "$".
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(MyGridViewAdapterByLargeClaimsDatum.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Three datum pictures picked at once, the second failing to upload: the other two fill the first two slots. */
    @Test
    public void datumPicturesPickedWithOneFailedUpload() throws Exception {
        ClaimsLargeTakeDeadPigPhotoActivity activity = AppTestSupport.start(ClaimsLargeTakeDeadPigPhotoActivity.class,
                intent(ClaimsLargeTakeDeadPigPhotoActivity.class, true));
        AdapterView<?> datum = activity.findViewById(R.id.datum_photo_list);
        datum.getChildAt(0).findViewById(R.id.take_photo).performClick();
        AppTestSupport.idle();
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", 0L);
        tapInDialog("从相册中选择");
        File gone = AppTestSupport.pigsPicture("gone", 1);
        // The assertion makes sure the file really is gone before it is offered as a pick.
        assertTrue(gone.delete());
        // Calls the picker's result listener directly with three media, skipping the gallery UI.
        // The second one points at the deleted file.
        PictureSelectionConfig.listener.onResult(Arrays.asList(media(AppTestSupport.pigsPicture("datum1", 1)),
                media(gone), media(AppTestSupport.pigsPicture("datum3", 3))));
        // A count of 3 is the two successful uploads plus the trailing empty slot.
        AppTestSupport.waitUntil("the uploads", () -> datum.getCount() == 3);
        // The toast and URLs are read only after the upload thread ends, so a late result cannot
        // change them afterwards.
        AppTestSupport.waitUntil("the end of the upload thread", () -> !uploadThreadAlive());

        assertEquals("上传图片失败，请检测网络重试", ShadowToast.getTextOfLatestToast());
        assertTrue(StringUtil.isNotEmpty(((PicturesVO) datum.getAdapter().getItem(0)).getUrl()));
        assertTrue(StringUtil.isNotEmpty(((PicturesVO) datum.getAdapter().getItem(1)).getUrl()));
        // Item 2 is the empty slot. Because the failed picture leaves no gap, items 0 and 1 both
        // hold URLs.
        assertTrue(StringUtil.isEmpty(((PicturesVO) datum.getAdapter().getItem(2)).getUrl()));
    }

    /** A datum cell that showed a photo, recycled for the empty slot, shows no photo and opens no viewer. */
    @Test
    public void datumCellRecycledForTheEmptySlot() throws Exception {
        ClaimsLargeTakeDeadPigPhotoActivity activity = AppTestSupport.start(ClaimsLargeTakeDeadPigPhotoActivity.class,
                intent(ClaimsLargeTakeDeadPigPhotoActivity.class, true));
        // Set before the camera tap below so that the shot uses this picture.
        System.setProperty("pigface.camera.scene", AppTestSupport.pigsPicture("cell", 2).getAbsolutePath());
        AdapterView<?> datum = activity.findViewById(R.id.datum_photo_list);
        datum.getChildAt(0).findViewById(R.id.take_photo).performClick();
        AppTestSupport.idle();
        tapInDialog("拍照");
        // 2 cells: the uploaded photo plus the empty slot.
        AppTestSupport.waitUntil("datum photo uploaded", () -> datum.getCount() == 2);
        View cell = datum.getChildAt(0);
        ImageView photo = cell.findViewById(R.id.image);
        AppTestSupport.waitUntil("the photo shown", () -> photo.getDrawable() != null);

        // The cell showing the photo is passed as convertView for the empty slot. The same view
        // must come back with its image cleared and made unclickable.
        assertEquals(cell, datum.getAdapter().getView(1, cell, datum));
        AppTestSupport.idle();
        assertNull(photo.getDrawable());
        assertFalse(photo.hasOnClickListeners());
        assertFalse(photo.isClickable());
    }

    /** Opened as claim step 1's "next" opens a large claim saved there (after "skip": no insurance). */
    @Test
    public void largeClaimAddsDatumPhotosAndClaimedNumber() throws Exception {
        Intent intent = intent(ClaimsLargeTakeDeadPigPhotoActivity.class, true);
        // Stands in for the claim that a step-1 save creates: large, at step 1, with no insurance
        // id.
        String claimsId = ((JSONObject) AppTestSupport.serverCall("/claims/add", token, "peasantUserId", peasantId,
                "type", "FATTEN", "step", "1", "isLargeClaims", "true")).getString("id");
        // lastStep 1 with claimsId makes the screen load the existing claim. The peasant name
        // appearing is the sign that the load has finished.
        intent.putExtra("lastStep", 1);
        intent.putExtra("claimsId", claimsId);
        ClaimsLargeTakeDeadPigPhotoActivity activity = AppTestSupport.start(ClaimsLargeTakeDeadPigPhotoActivity.class, intent);
        AppTestSupport.waitUntil("claim loaded", () -> "拍照孙七".equals(((TextView) activity.findViewById(R.id.peasant_name)).getText().toString()));
        takeMedia(activity.findViewById(R.id.dead_pig_list), 0, AppTestSupport.pigsPicture("large", 2), true);

        AdapterView<?> datum = activity.findViewById(R.id.datum_photo_list);
        datum.getChildAt(0).findViewById(R.id.take_photo).performClick();
        AppTestSupport.idle();
        tapInDialog("拍照");
        AppTestSupport.waitUntil("datum photo uploaded", () -> datum.getCount() == 2);

        EditText number = activity.findViewById(R.id.claims_num);
        // The count field starts at "0". Emptying it and tapping next must set the warning text
        // below.
        assertEquals("0", number.getText().toString());
        number.setText("");
        activity.findViewById(R.id.next_step).performClick();
        assertEquals("请输入理赔死猪数量", ((TextView) activity.findViewById(R.id.claims_num_warning)).getText().toString());
        number.setText("3");

        JSONObject claim = saveProgress(activity);
        // The save updates the loaded claim rather than adding one. Only the one uploaded datum
        // picture is stored, not the empty slot.
        assertEquals(claimsId, claim.getString("id"));
        assertEquals(2, claim.getIntValue("step"));
        assertEquals(3, claim.getIntValue("claimNumber"));
        assertEquals(1, claim.getJSONArray("datumPictureList").size());
        assertEquals(1, claim.getJSONArray("claimsDeadPigList").size());

        Intent next = next(activity);
        // The large-claim hand-off carries the claimed number and flag, no insurance id, and the
        // datum pictures as a serializable list of PicturesVO.
        assertEquals(3, next.getIntExtra("largeClaimsNum", 0));
        assertTrue(next.getBooleanExtra("isLargeClaims", false));
        assertNull(next.getStringExtra("insuranceId"));
        List<?> datumList = (List<?>) next.getSerializableExtra("datumPictureList");
        assertEquals(claim.getJSONArray("datumPictureList").getJSONObject(0).getString("url"), ((PicturesVO) datumList.get(0)).getUrl());
    }
}
