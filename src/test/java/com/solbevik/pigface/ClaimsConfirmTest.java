/*
 * Tests the claim confirm screen against the server that AppTestSupport starts, driving
 * Robolectric's main looper until the answers arrive. In setUp, each test logs in as staff and
 * makes a new peasant and insurance. It then builds the screen's Intent from rows of face URLs and
 * waits until every row shows the AI's verdict. Faces are grids of grey drawn from a seeded
 * Random, so the same seed gives the same picture under a new URL; this is how the tests show the
 * AI a face it has seen before. The checks cover row labels, detail Intent extras, the saved claim
 * and the counts passed on.
 */
package com.solbevik.pigface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solbevik.pigface.model.PicturesVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The claim confirm screen (ClaimsConfirmActivity): the AI checks each face, claim / not
 * claim, detail per pig, save progress (step 3), next with the counts; the problem marking; entering claimed faces.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClaimsConfirmTest {

    /**
     * Staff token for direct server calls, set again for each test in setUp.
     */
    private String token;
    private String peasantId;
    private String insuranceId;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.loginAsStaff();
        token = AppTestSupport.staffToken();
        // Putting nanoTime in the user name gives each test its own peasant, so savedClaim finds
        // this test's claim.
        peasantId = AppTestSupport.createPeasant("cf" + System.nanoTime(), "确认周八").getString("id");
        // Insurance of type FATTEN with 40 insured pigs at step 4; the screen receives its id,
        // along with the same 40 as surplusInsureNum.
        insuranceId = ((JSONObject) AppTestSupport.serverCall("/insurance/add", token, "peasantUserId", peasantId,
                "type", "FATTEN", "insuredNumber", "40", "step", "4")).getString("id");
    }

    /**
     * Turns checked exceptions into AssertionError, so the call fits inside lambdas such as the
     * condition passed to waitUntil.
     */
    private Object call(String path, String... keyValues) {
        try {
            return AppTestSupport.serverCall(path, token, keyValues);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A face no other test shows (cells of grey from the seed), put in the object store; answers its URL. */
    private static String uploadFace(long seed, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // The seed alone fixes the 256 greys, so uploadFace(seed, x) and uploadFace(seed, y) store
        // identical pictures.
        Random random = new Random(seed);
        for (int i = 0; i < 256; i++) {
            int grey = random.nextInt(256);
            paint.setColor(Color.rgb(grey, grey, grey));
            // Draws 16 by 16 cells of 10 px: i = 17 is column 1, row 1, which is the square from
            // (10,10) to (20,20).
            canvas.drawRect(i % 16 * 10, i / 16 * 10, i % 16 * 10 + 10, i / 16 * 10 + 10, paint);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        String url = System.getProperty("pigface.cos.host") + "/public-YOUR_APPID/pig_face/dead_pig/" + name + ".png";
        // PUTs the raw PNG bytes to that URL and closes the response.
        new OkHttpClient().newCall(new Request.Builder().url(url).put(RequestBody.create(null, out.toByteArray())).build())
                .execute().close();
        return url;
    }

    /** Opens the screen as the normal photo step's "next" does, a pig a face; waits for the AI's answers. */
    private ClaimsConfirmActivity confirm(String... faces) {
        ClaimsConfirmActivity activity = open(rows(faces));
        // Passing null as the old adapter means any adapter counts.
        answered(activity.findViewById(R.id.dead_pig_list), null);
        return activity;
    }

    /** One row of five media per face. */
    private static JSONArray rows(String... faces) {
        JSONArray rows = new JSONArray();
        for (String face : faces) {
            JSONObject row = new JSONObject();
            for (String slot : new String[]{"pigFacePicture", "pigFaceVideo", "wholePigPicture", "groupPhotoPicture", "markPartPicture"}) {
                JSONObject media = new JSONObject();
                // The video slot gets the same name ending in .mp4, and the other four slots share
                // the picture URL.
                media.put("url", slot.equals("pigFaceVideo") ? face.replace(".png", ".mp4") : face);
                media.put("latitude", "30.25");
                row.put(slot, media);
            }
            rows.add(row);
        }
        return rows;
    }

    private ClaimsConfirmActivity open(JSONArray rows) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClaimsConfirmActivity.class);
        // Sets the extras that the photo step's next would pass.
        intent.putExtra("lastStep", 2);
        intent.putExtra("insuranceId", insuranceId);
        intent.putExtra("peasantUserId", peasantId);
        intent.putExtra("peasantName", "确认周八");
        intent.putExtra("type", "肥猪险");
        intent.putExtra("surplusInsureNum", 40);
        intent.putExtra("dataList", rows.toJSONString());
        intent.putExtra("isLargeClaims", false);
        return AppTestSupport.start(ClaimsConfirmActivity.class, intent);
    }

    /** Waits until each row of a new adapter shows the AI's answer. */
    private static void answered(ListView list, ListAdapter before) {
        AppTestSupport.waitUntil("AI answers", () -> {
            // The rows do not count as answered while the adapter is still the old one or not
            // every row is laid out yet.
            if (list.getAdapter() == before || list.getChildCount() != list.getAdapter().getCount()) {
                return false;
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                // An empty problem label means this row's answer has not arrived.
                if (problem(list, i).isEmpty()) {
                    return false;
                }
            }
            return true;
        });
    }

    private static String problem(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.pig_problem)).getText().toString();
    }

    /** Taps the row's detail; answers the intent for DeadPigDetailActivity. */
    private static Intent detail(ClaimsConfirmActivity activity, int row) {
        ListView list = activity.findViewById(R.id.dead_pig_list);
        list.getChildAt(row).findViewById(R.id.detail).performClick();
        // nextStarted skips the permission request, so this intent is the start of the detail
        // screen.
        Intent intent = AppTestSupport.nextStarted(activity);
        assertEquals(DeadPigDetailActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Long aiPictureId(Intent detail) {
        // The AI match is read from the face video picture in the detail extras.
        return ((PicturesVO) detail.getSerializableExtra("pigFaceVideo")).getAiPictureId();
    }

    private JSONObject savedClaim() {
        // The first claim record listed for this test's peasant.
        return ((JSONObject) call("/claims/pageByPeasantId", "peasantUserId", peasantId)).getJSONArray("records").getJSONObject(0);
    }

    @Test
    public void confirmChecksFacesAndHandsOnTheCounts() throws Exception {
        long seed = System.nanoTime();
        // Seeds one apart give two different faces, and both are new to the AI.
        ClaimsConfirmActivity activity = confirm(uploadFace(seed, "a" + seed), uploadFace(seed + 1, "b" + seed));
        ListView list = activity.findViewById(R.id.dead_pig_list);
        assertEquals("未发现问题", problem(list, 1));
        // Row 1 is marked as not claimed, so one pig is claimed and one is not.
        list.getChildAt(1).findViewById(R.id.not_claims_btn).performClick();

        // The detail lists four pictures for the pig, and the video is not among them.
        assertEquals(4, ((List<?>) detail(activity, 0).getSerializableExtra("deadPigPictureList")).size());

        // Kept because answered waits for an adapter other than this one after the save.
        ListAdapter before = list.getAdapter();
        activity.findViewById(R.id.save_progress).performClick();
        AppTestSupport.waitUntil("saved", () -> "进度保存成功".equals(ShadowToast.getTextOfLatestToast()));
        answered(list, before);
        JSONObject claim = savedClaim();
        // Saving records step 3 and the one claimed pig.
        assertEquals(3, claim.getIntValue("step"));
        assertEquals(1, claim.getIntValue("claimNumber"));

        activity.findViewById(R.id.next_step).performClick();
        Intent next = AppTestSupport.nextStarted(activity);
        assertEquals(ClaimsSurplusLivePigActivity.class.getName(), next.getComponent().getClassName());
        // The next screen receives the saved claim's id and both counts, 1 and 1.
        assertEquals(claim.getString("id"), next.getStringExtra("claimsId"));
        assertEquals(1L, next.getLongExtra("claimsNum", 0));
        assertEquals(1L, next.getLongExtra("notClaimsNum", 0));
    }

    /** A known face: a problem pig whose aiPictureId is the picture entered under the matched remark. */
    @Test
    public void knownFaceIsMarkedAsProblem() throws Exception {
        long seed = System.nanoTime();
        String remark = "r" + seed;
        // Enters a face under the remark; using the same seed below produces the identical
        // picture.
        call("/pigfaceAlgorithm/register", "uuid", "u" + seed, "remark", remark, "url", uploadFace(seed, "known" + seed));
        // Id of the picture stored under that remark, which the match must point to.
        Long earlier = ((JSONObject) call("/pictures/getByRemark", "remark", remark)).getLong("id");

        // The again face repeats the registered one, and the new face uses the next seed.
        ClaimsConfirmActivity activity = confirm(uploadFace(seed, "again" + seed), uploadFace(seed + 1, "new" + seed));
        ListView list = activity.findViewById(R.id.dead_pig_list);
        assertEquals("发现问题", problem(list, 0));
        assertEquals("未发现问题", problem(list, 1));
        Intent known = detail(activity, 0);
        assertTrue(known.getBooleanExtra("isProblem", false));
        assertEquals(earlier, aiPictureId(known));
        Intent unknown = detail(activity, 1);
        // The default is true, so getting false proves the extra was set to false.
        assertFalse(unknown.getBooleanExtra("isProblem", true));
        assertNull(aiPictureId(unknown));

        activity.findViewById(R.id.save_progress).performClick();
        AppTestSupport.waitUntil("saved", () -> "进度保存成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject pig = savedClaim().getJSONArray("claimsDeadPigList").getJSONObject(0);
        assertTrue(pig.getBooleanValue("isProblem"));
        // The saved dead pig lists the matched earlier picture as similar.
        assertEquals(earlier, pig.getJSONArray("similarDeadPigPictureList").getJSONObject(0).getLong("id"));
    }

    /** A known face on a row without a face video: its detail opens and shows the problem. */
    @Test
    public void detailOfAKnownFaceWithoutVideo() throws Exception {
        long seed = System.nanoTime();
        String remark = "r" + seed;
        call("/pigfaceAlgorithm/register", "uuid", "u" + seed, "remark", remark, "url", uploadFace(seed, "known" + seed));
        JSONArray rows = rows(uploadFace(seed, "again" + seed));
        // Drops the video slot, so the row carries pictures only.
        rows.getJSONObject(0).remove("pigFaceVideo");
        ClaimsConfirmActivity activity = open(rows);
        answered(activity.findViewById(R.id.dead_pig_list), null);
        assertEquals("发现问题", problem(activity.findViewById(R.id.dead_pig_list), 0));

        Intent intent = detail(activity, 0);
        assertTrue(intent.getBooleanExtra("isProblem", false));
        // Starts the detail screen itself, to see that it opens and shows the label.
        DeadPigDetailActivity detail = AppTestSupport.start(DeadPigDetailActivity.class, intent);
        assertEquals("发现问题", ((TextView) detail.findViewById(R.id.pig_problem)).getText().toString());
    }

    /** The AI check fails (no network): a row's detail still opens. */
    @Test
    public void detailWhileTheAiHasNotAnswered() throws Exception {
        long seed = System.nanoTime();
        JSONArray rows = rows(uploadFace(seed, "down" + seed));
        ClaimsConfirmActivity[] activity = new ClaimsConfirmActivity[1];
        // The screen is opened while the server is unreachable, so the AI request fails with a
        // toast starting AI识别失败.
        AppTestSupport.whileServerDown(() -> {
            activity[0] = open(rows);
            AppTestSupport.waitUntil("the AI check failed", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("AI识别失败"));
        });
        // Without an answer the label stays empty, and the detail still opens with isProblem
        // false.
        assertEquals("", problem(activity[0].findViewById(R.id.dead_pig_list), 0));
        assertFalse(detail(activity[0], 0).getBooleanExtra("isProblem", true));
    }

    /** The finish step enters the claimed faces; the same face in a new claim is a problem. */
    @Test
    public void secondClaimOfAClaimedFaceIsAProblem() throws Exception {
        long seed = System.nanoTime();
        String face = uploadFace(seed, "first" + seed);
        ClaimsConfirmActivity first = confirm(face);
        assertEquals("未发现问题", problem(first.findViewById(R.id.dead_pig_list), 0));
        first.findViewById(R.id.next_step).performClick();
        // Builds the finish screen from the Intent that the confirm screen recorded.
        ClaimsSurplusLivePigActivity finish = AppTestSupport.start(ClaimsSurplusLivePigActivity.class,
                AppTestSupport.nextStarted(first));
        finish.findViewById(R.id.done).performClick();
        // Polls recognize until it answers with an object, which means the claimed face is now
        // known.
        AppTestSupport.waitUntil("face entered", () -> call("/pigfaceAlgorithm/recognize", "url", face) instanceof JSONObject);
        // Id of the face picture saved with the first claim.
        Long claimedFace = savedClaim().getJSONArray("claimsDeadPigList").getJSONObject(0)
                .getJSONObject("pigFacePicture").getLong("id");

        // Same seed with a new URL, so the identical face appears in a second claim.
        ClaimsConfirmActivity second = confirm(uploadFace(seed, "second" + seed));
        assertEquals("发现问题", problem(second.findViewById(R.id.dead_pig_list), 0));
        // The match points at the first claim's face picture.
        assertEquals(claimedFace, aiPictureId(detail(second, 0)));
    }
}
