/*
 * Exercises the claim-finishing screen and the claim and dead-pig detail screens against a live
 * server and its face-recognition endpoints. Each test starts from setUp's staff login and fresh
 * peasant, then builds its own policy and claims through serverCall with freshly uploaded random
 * pictures. It then either starts ClaimsSurplusLivePigActivity with the extras finishIntent
 * builds, or reaches the detail screens from the claims tab. After the done tap the tests read the
 * claim and policy back by id, and call recognize to see which faces were registered. Native
 * graphics mode lets the saved photos hold real pixels for the watermark check.
 */
package com.solbevik.pigface;

import static com.solbevik.pigface.AppTestSupport.serverCall;
import static com.solbevik.pigface.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solbevik.pigface.enums.InsuranceType;
import com.solbevik.pigface.model.PicturesVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Claim finish, dead pig detail and claim detail, and the finish screen's
 * counts for normal and large claims.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClaimsFinishTest {

    /**
     * Set again before each test by setUp: the staff token used by every server call and the
     * peasant that owns every policy and claim.
     */
    private String token;
    private JSONObject peasant;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.loginAsStaff();
        token = AppTestSupport.staffToken();
        // System.nanoTime() makes both name arguments new for each test; % 1000 keeps only the
        // last three digits in the real name.
        peasant = AppTestSupport.createPeasant("t4c" + System.nanoTime(), "理赔户" + System.nanoTime() % 1000);
    }

    @Test
    public void finishSavesStep4EntersClaimedFacesAndLowersInsurance() throws Exception {
        JSONObject ins = insurance(100);
        String face1 = upload(), face2 = upload();
        // A normal step-3 claim on a 100-pig policy with two photographed pigs; the finish intent
        // then marks pig 1 claimed and pig 2 not.
        JSONObject claim = claim(ins, false, 0, pig(face1, null), pig(face2, null));
        ClaimsSurplusLivePigActivity screen = AppTestSupport.start(ClaimsSurplusLivePigActivity.class,
                finishIntent(claim, true, false));
        assertEquals(peasant.getString("realName"), text(screen, R.id.peasant_name));
        assertEquals("肥猪险", text(screen, R.id.type));
        // Traced: remaining 100, 2 photographed, 1 claimed (one true flag), 1 not claimed, result
        // 100 - 1 = 99.
        assertCounts(screen, "100", "2", "1", "1", "99");

        Intent next = done(screen);
        assertEquals(R.id.navigation_claims, next.getIntExtra("fragment", 0));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Finishing moves the claim to step 4 with claimNumber equal to the one claimed pig, and
        // the policy's remaining count falls to 99.
        assertEquals(4, byId("/claims/getById", claim).getIntValue("step"));
        assertEquals(1, byId("/claims/getById", claim).getIntValue("claimNumber"));
        assertEquals(99, byId("/insurance/getById", ins).getIntValue("surplusInsuredNumber"));
        // recognize gives a JSONObject once a face is registered and false otherwise. The loop
        // waits until the claimed face is known. Its remark then leads back to the uploaded URL,
        // while the unclaimed face stays unknown.
        waitUntil("the claimed pig's face in the AI", () -> recognize(face1) instanceof JSONObject);
        String remark = ((JSONObject) recognize(face1)).getString("remark");
        assertEquals(face1, ((JSONObject) serverCall("/pictures/getByRemark", token, "remark", remark)).getString("url"));
        assertEquals(false, recognize(face2));
    }

    /**
     * Two claimed pigs saved together (in one millisecond) are entered in the AI each under its own
     * uuid; a problem pig's aiPictureId small enough to read back as an Integer is saved.
     */
    @Test
    public void finishEntersEachClaimedPigOnceAndKeepsASmallAiPictureId() throws Exception {
        String face1 = upload(), face2 = upload();
        JSONObject claim = claim(insurance(100), false, 0, pig(face1, null), pig(face2, null));
        // As the confirm step hands on a pig the AI knew, here by a server's small picture id.
        claim.getJSONArray("claimsDeadPigList").getJSONObject(0).fluentPut("isProblem", true).put("aiPictureId", 6L);
        // Both flags are true, so both pigs are claimed and saved by the one done tap.
        done(AppTestSupport.start(ClaimsSurplusLivePigActivity.class, finishIntent(claim, true, true)));

        JSONArray pigs = byId("/claims/getById", claim).getJSONArray("claimsDeadPigList");
        assertEquals(6L, pigs.getJSONObject(0).getJSONObject("pigFaceVideo").getLongValue("aiPictureId"));
        String remark1 = pigs.getJSONObject(0).getJSONObject("pigFacePicture").getString("remarks");
        String remark2 = pigs.getJSONObject(1).getJSONObject("pigFacePicture").getString("remarks");
        // The two saved pictures must carry different remarks, so each pig got its own uuid.
        assertTrue(remark1 + " / " + remark2, !remark1.equals(remark2));
        waitUntil("both claimed faces in the AI", () -> recognize(face1) instanceof JSONObject && recognize(face2) instanceof JSONObject);
        // Each face is recognized under the uuid equal to its own picture's remark, so neither
        // registration overwrote the other.
        assertEquals(remark1, ((JSONObject) recognize(face1)).getString("uuid"));
        assertEquals(remark2, ((JSONObject) recognize(face2)).getString("uuid"));
        assertEquals(face2, ((JSONObject) serverCall("/pictures/getByRemark", token, "remark", remark2)).getString("url"));
    }

    /** A dead pig row recycled for a pig without a picture list shows none of the other pig's pictures. */
    @Test
    public void recycledDeadPigRowWithoutPictures() {
        // Row 0 has one picture and row 1 has no deadPigPictureList at all.
        JSONObject pictured = new JSONObject().fluentPut("isProblem", true).fluentPut("isClaims", false)
                .fluentPut("deadPigPictureList", new JSONArray().fluentAdd(new JSONObject().fluentPut("url", "http://127.0.0.1/x.png")));
        JSONObject bare = new JSONObject().fluentPut("isProblem", false).fluentPut("isClaims", true);
        ListViewAdapterByDeadPig adapter = new ListViewAdapterByDeadPig(RuntimeEnvironment.getApplication(),
                Arrays.asList(pictured, bare), R.layout.dead_pig_detail_data_list, new String[]{}, new int[]{});
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        View row = adapter.getView(0, null, parent);
        GridView photos = row.findViewById(R.id.dead_pig_photo_list);
        assertEquals(1, photos.getAdapter().getCount());
        // Asking for row 1 with row 0 as the convertView reuses that view. Its photo grid must
        // then be empty or have no adapter, instead of still showing pig 1's picture.
        assertEquals(row, adapter.getView(1, row, parent));
        assertTrue(photos.getAdapter() == null || photos.getAdapter().getCount() == 0);
    }

    /** A large claim claims the number entered, or none at all once a pig is not claimed. */
    @Test
    public void largeClaimCountsAndRemainder() throws Exception {
        JSONObject ins = insurance(100);
        // Large claim of 30 with both pigs claimed: remaining 100, 2 photographed, 30 claimed, 0
        // not claimed, result 100 - 30 = 70.
        JSONObject all = claim(ins, true, 30, pig(upload(), null), pig(upload(), null));
        ClaimsSurplusLivePigActivity screen = AppTestSupport.start(ClaimsSurplusLivePigActivity.class,
                finishIntent(all, true, true));
        assertCounts(screen, "100", "2", "30", "0", "70");
        done(screen);
        assertEquals(30, byId("/claims/getById", all).getIntValue("claimNumber"));
        assertEquals(70, byId("/insurance/getById", ins).getIntValue("surplusInsuredNumber"));

        // A second large claim of 30 on the same policy, now at 70, with pig 2 not claimed. The
        // claimed count becomes 0 and the entered 30 shows as not claimed. The policy stays at 70
        // while the claim still reaches step 4.
        JSONObject some = claim(ins, true, 30, pig(upload(), null), pig(upload(), null));
        screen = AppTestSupport.start(ClaimsSurplusLivePigActivity.class, finishIntent(some, true, false));
        assertCounts(screen, "70", "2", "0", "30", "70");
        done(screen);
        assertEquals(4, byId("/claims/getById", some).getIntValue("step"));
        assertEquals(70, byId("/insurance/getById", ins).getIntValue("surplusInsuredNumber"));
    }

    @Test
    public void claimDetailFromClaimsTab() throws Exception {
        JSONObject ins = insurance(100);
        // Built directly at step 4, so the claim appears in the claims tab without going through
        // the finish screen.
        JSONObject claim = largeProblemClaim(ins);
        NavigationActivity tab = AppTestSupport.start(NavigationActivity.class,
                new Intent().putExtra("fragment", R.id.navigation_claims));
        ListView list = tab.findViewById(R.id.claims_list);
        waitUntil("claims list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        Intent intent = AppTestSupport.nextStarted(tab);
        assertEquals(ClaimsDetailActivity.class.getName(), intent.getComponent().getClassName());
        // Item 0 must carry this claim's id, so the newest claim is listed first.
        assertEquals(claim.getString("id"), intent.getStringExtra("claimsId"));

        ClaimsDetailActivity detail = AppTestSupport.start(ClaimsDetailActivity.class, intent);
        waitUntil("claim detail", () -> !text(detail, R.id.peasant_name).isEmpty());
        assertEquals(peasant.getString("realName"), text(detail, R.id.peasant_name));
        assertEquals("11010519491231002X", text(detail, R.id.id_number_no));
        assertEquals("13912345678", text(detail, R.id.phone_number));
        assertEquals("测试村", text(detail, R.id.address));
        assertEquals("能繁母猪险", text(detail, R.id.claims_type));
        // As on the finish screen, a large claim with a pig not claimed claims 0, and both
        // photographed pigs are counted as not claimed.
        assertEquals("0 只 （2 只不理赔）", text(detail, R.id.claims_num));
        assertEquals("2 只", text(detail, R.id.take_photo_total));
        assertEquals("1 只 发现问题", text(detail, R.id.discern_num));
        assertEquals(ins.getString("policyNo"), text(detail, R.id.policy_no));
        assertEquals("100 只", text(detail, R.id.insure_num));
        assertEquals(ins.getString("id"), text(detail, R.id.insure_id));
        assertEquals("管理员", text(detail, R.id.staff_name));
        assertEquals("13800000000", text(detail, R.id.staff_phone));
        // Only the format is checked, because the operation time comes from the server.
        assertTrue(text(detail, R.id.operation_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        ListView pigs = detail.findViewById(R.id.deap_pig_list);
        assertEquals(2, pigs.getAdapter().getCount());
        View first = pigs.getAdapter().getView(0, null, pigs);
        assertEquals("发现问题", text(first, R.id.pig_problem));
        assertEquals("理赔", text(first, R.id.pig_is_claims));
        assertEquals("不理赔", text(pigs.getAdapter().getView(1, null, pigs), R.id.pig_is_claims));
        // The datum section is shown and its grid holds the two datum pictures added with sort 0
        // and 1.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.datum).getVisibility());
        assertEquals(2, ((GridView) detail.findViewById(R.id.datum_photo_list)).getAdapter().getCount());
    }

    @Test
    public void deadPigDetailShowsAiMatchAndSavesWatermarkedPhotos() throws Exception {
        JSONObject claim = largeProblemClaim(insurance(100));
        ClaimsDetailActivity detail = AppTestSupport.start(ClaimsDetailActivity.class,
                new Intent().putExtra("claimsId", claim.getString("id")));
        ListView pigs = detail.findViewById(R.id.deap_pig_list);
        waitUntil("claim detail", () -> pigs.getAdapter() != null);
        // The first row is the problem pig, whose detail button opens DeadPigDetailActivity.
        pigs.getAdapter().getView(0, null, pigs).findViewById(R.id.pig_detail_btn).performClick();
        Intent intent = AppTestSupport.nextStarted(detail);
        assertEquals(DeadPigDetailActivity.class.getName(), intent.getComponent().getClassName());

        DeadPigDetailActivity screen = AppTestSupport.start(DeadPigDetailActivity.class, intent);
        GridView aiPhotos = screen.findViewById(R.id.ai_dead_pig_photo_list);
        waitUntil("the AI's matched picture", () -> aiPhotos.getAdapter() != null);
        assertEquals("1", text(screen, R.id.pig_index));
        assertEquals("发现问题", text(screen, R.id.pig_problem));
        assertEquals(4, ((GridView) screen.findViewById(R.id.dead_pig_photo_list)).getAdapter().getCount());
        assertEquals(1, aiPhotos.getAdapter().getCount());
        // The AI grid shows the earlier picture registered in largeProblemClaim, reached through
        // the problem pig's aiPictureId.
        assertEquals(claim.getString("earlierUrl"), ((PicturesVO) aiPhotos.getAdapter().getItem(0)).getUrl());

        // The two save buttons write 4 and 5 jpg files; only one file of the first folder is
        // checked for the watermark, since File.list gives no fixed order.
        File dir = save(screen, R.id.save_house_img, 4);
        assertWatermarked(new File(dir, dir.list()[0]));
        save(screen, R.id.save_house_img2, 5);
    }

    // ---------------------------------------------------------------- helpers

    /** Taps the save button; answers the folder once it holds the expected number of photos. */
    private static File save(Activity screen, int button, int photos) {
        // Counting toasts before the click lets the wait see a new toast even when an earlier one
        // had the same text.
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(button).performClick();
        waitUntil("saved photos", () -> ShadowToast.shownToastCount() > toasts);
        String msg = ShadowToast.getTextOfLatestToast();
        assertTrue(msg, msg.startsWith("图片已保存到 "));
        // The folder path is the toast text after the fixed prefix.
        File dir = new File(msg.substring("图片已保存到 ".length()));
        // Only names ending in .jpg count, and the count must match photos exactly.
        assertEquals(photos, dir.list((d, name) -> name.endsWith(".jpg")).length);
        return dir;
    }

    /** The uploads are dark; the watermark's white text shows at the bottom left. */
    private static void assertWatermarked(File file) throws Exception {
        BufferedImage image = ImageIO.read(file);
        int white = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int p = image.getRGB(x, y);
                // A pixel counts as white when all three channels exceed 220. Upload's colours
                // never pass 149 per channel, so only drawn text reaches that. More than 50 such
                // pixels are required.
                white += (p >> 16 & 255) > 220 && (p >> 8 & 255) > 220 && (p & 255) > 220 ? 1 : 0;
            }
        }
        assertTrue("white watermark pixels: " + white, white > 50);
    }

    /**
     * surplus is checked with the unit suffix and bare, claimed in both of its fields, and result
     * is the policy's remaining count after the claim.
     */
    private static void assertCounts(Activity screen, String surplus, String taken, String claimed, String notClaimed,
                                     String result) {
        assertEquals(surplus + " 只", text(screen, R.id.surplus_insure_num));
        assertEquals(surplus, text(screen, R.id.surplus_insure_num2));
        assertEquals(taken, text(screen, R.id.take_pig_num));
        assertEquals(claimed, text(screen, R.id.confirm_claims_num));
        assertEquals(claimed, text(screen, R.id.confirm_claims_num2));
        assertEquals(notClaimed, text(screen, R.id.not_claims_num));
        assertEquals(result, text(screen, R.id.result_num));
    }

    /** Taps 完成 and answers the start of the claims tab. */
    private static Intent done(Activity screen) {
        screen.findViewById(R.id.done).performClick();
        // The one-element array lets the lambda keep the intent it polled, since a lambda can only
        // capture effectively final locals; polling stops at the first non-null start.
        Intent[] next = new Intent[1];
        waitUntil("the claims tab", () -> (next[0] = AppTestSupport.nextStarted(screen)) != null);
        assertEquals(NavigationActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The extras ClaimsConfirmActivity sends on "next", for the claim's rows as checked by the AI. */
    private static Intent finishIntent(JSONObject claim, boolean... claimed) {
        // Sets each row's isClaims from the flag at the same index, so claimed needs at least one
        // flag per row or the array index throws. claimsNum counts the true flags: (true, false)
        // gives 1 claimed and 1 not claimed.
        JSONArray rows = claim.getJSONArray("claimsDeadPigList");
        long claimsNum = 0;
        for (int i = 0; i < rows.size(); i++) {
            rows.getJSONObject(i).put("isClaims", claimed[i]);
            claimsNum += claimed[i] ? 1 : 0;
        }
        // lastStep is 3, matching the claims these tests build at step 3. The type goes as the
        // InsuranceType description rather than the enum name. claimsNum and notClaimsNum travel
        // as long extras because claimsNum is a long. The rows travel as one JSON string.
        return new Intent(RuntimeEnvironment.getApplication(), ClaimsSurplusLivePigActivity.class)
                .putExtra("lastStep", 3)
                .putExtra("claimsId", claim.getString("id"))
                .putExtra("insuranceId", claim.getString("insuranceId"))
                .putExtra("peasantUserId", claim.getString("peasantUserId"))
                .putExtra("peasantName", claim.getString("peasantName"))
                .putExtra("type", InsuranceType.valueOf(claim.getString("type")).getDesc())
                .putExtra("surplusInsureNum", claim.getJSONObject("insurance").getIntValue("surplusInsuredNumber"))
                .putExtra("claimsNum", claimsNum)
                .putExtra("notClaimsNum", rows.size() - claimsNum)
                .putExtra("isLargeClaims", claim.getBooleanValue("isLargeClaims"))
                .putExtra("largeClaimsNum", claim.getIntValue("claimNumber"))
                .putExtra("datumPictureList", (Serializable) claim.getJSONArray("datumPictureList").toJavaList(PicturesVO.class))
                .putExtra("dataList", rows.toJSONString());
    }

    /** A large step-4 claim: pig 1 a problem pig whose face the AI knew from an earlier picture, pig 2 not claimed. */
    private JSONObject largeProblemClaim(JSONObject ins) throws Exception {
        // The earlier picture is registered for recognition with one unique value as both uuid and
        // remark. Its server picture id is then looked up by that remark. That id becomes the
        // problem pig's aiPictureId, which links the dead pig to the match its detail screen
        // shows.
        String earlier = upload(), remark = "t4-" + System.nanoTime();
        serverCall("/pigfaceAlgorithm/register", token, "uuid", remark, "remark", remark, "url", earlier);
        Long earlierId = ((JSONObject) serverCall("/pictures/getByRemark", token, "remark", remark)).getLong("id");
        JSONObject problem = pig(upload(), earlierId);
        problem.put("isProblem", true);
        JSONObject notClaimed = pig(upload(), null);
        notClaimed.put("isClaims", false);
        JSONArray datum = new JSONArray();
        datum.add(new JSONObject().fluentPut("url", upload()).fluentPut("sort", 0));
        datum.add(new JSONObject().fluentPut("url", upload()).fluentPut("sort", 1));
        // Made directly at step 4 as a large fertile claim of 30, with two datum pictures; the
        // earlier URL is added to the returned JSON for the detail test to compare.
        JSONObject claim = (JSONObject) serverCall("/claims/add", token, "peasantUserId", peasant.getString("id"),
                "insuranceId", ins.getString("id"), "type", "FERTILE", "step", "4", "isLargeClaims", "true",
                "claimNumber", "30", "deadPigList", new JSONArray().fluentAdd(problem).fluentAdd(notClaimed).toJSONString(),
                "datumPictureList", datum.toJSONString());
        return claim.fluentPut("earlierUrl", earlier);
    }

    private JSONObject insurance(int number) throws Exception {
        // A step-4 fattening policy, so it is effective, with number insured pigs sent as a
        // string.
        return (JSONObject) serverCall("/insurance/add", token, "peasantUserId", peasant.getString("id"), "type", "FATTEN",
                "insuredNumber", String.valueOf(number), "step", "4");
    }

    /** A step-3 claim with the given pigs (deadPigList forms). */
    private JSONObject claim(JSONObject ins, boolean large, int number, JSONObject... pigs) throws Exception {
        // Like every form field, the flag and number go as strings, and the pigs go as one JSON
        // array string.
        return (JSONObject) serverCall("/claims/add", token, "peasantUserId", peasant.getString("id"),
                "insuranceId", ins.getString("id"), "type", "FATTEN", "step", "3", "isLargeClaims", String.valueOf(large),
                "claimNumber", String.valueOf(number), "deadPigList", JSON.toJSONString(pigs));
    }

    /** A dead pig's five media: its face, and one body picture for the rest. */
    private static JSONObject pig(String face, Long aiPictureId) throws Exception {
        // One body upload is shared by the video, whole, group and mark fields. Only the face is
        // passed in, so tests can look it up with recognize by its URL. aiPictureId may be null.
        String body = upload();
        return new JSONObject().fluentPut("isClaims", true).fluentPut("isProblem", false)
                .fluentPut("pigFaceImg", new JSONObject().fluentPut("url", face))
                .fluentPut("pigFaceVideo", new JSONObject().fluentPut("url", body).fluentPut("aiPictureId", aiPictureId))
                .fluentPut("wholePigImg", new JSONObject().fluentPut("url", body))
                .fluentPut("groupPhotoImg", new JSONObject().fluentPut("url", body))
                .fluentPut("markPartImg", new JSONObject().fluentPut("url", body));
    }

    private JSONObject byId(String path, JSONObject record) throws Exception {
        return (JSONObject) serverCall(path, token, "id", record.getString("id"));
    }

    private Object recognize(String url) {
        try {
            // Wraps checked exceptions in AssertionError so callers, including the waitUntil
            // conditions, need not handle them.
            return serverCall("/pigfaceAlgorithm/recognize", token, "url", url);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Uploads a dark picture of random 10-pixel squares (a face no other picture matches) to the COS stand-in. */
    private static String upload() throws Exception {
        // A 160x160 image is split into a 16x16 grid of 10-pixel cells, 256 in all. Each cell gets
        // random channels below 150, so the image is dark and unlike any other upload.
        BufferedImage image = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        Random random = new Random();
        int[] cells = new int[256];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = random.nextInt(150) << 16 | random.nextInt(150) << 8 | random.nextInt(150);
        }
        for (int i = 0; i < 160 * 160; i++) {
            // For index i, x is i % 160 and y is i / 160. The cell row is i / 1600, ten image rows
            // of 160 pixels each, and the cell column is x / 10. For example, i = 1625 is x 25, y
            // 10 and cell 1 * 16 + 2 = 18.
            image.setRGB(i % 160, i / 160, cells[i / 1600 * 16 + i % 160 / 10]);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // The host comes from the pigface.cos.host system property, and nanoTime keeps each object
        // path new.
        String url = System.getProperty("pigface.cos.host") + "/bucket/t4/" + System.nanoTime() + ".png";
        new OkHttpClient().newCall(new Request.Builder().url(url)
                .put(RequestBody.create(MediaType.get("image/png"), png.toByteArray())).build()).execute().close();
        return url;
    }

    /**
     * Activity and View each have their own findViewById, hence the two overloads.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
