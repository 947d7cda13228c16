/*
 * Robolectric tests of the insurance detail screen and the photo viewers. Native graphics mode is
 * on so saved JPEGs are really decoded and their pixels read. The first test creates a step-4
 * insurance on the server with one house holding one environment photo and two farm photos put up
 * through upload. It then opens InsureDetailActivity on that id and checks the fields, the photo
 * strip's tap into ImageDetailsActivity, and the watermarked files the save button writes. The
 * second test builds PicturesVO items locally and checks the pager's page text and both
 * ImageDialog forms, photo and video.
 */
package com.solbevik.pigface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.solbevik.pigface.enums.PicsType;
import com.solbevik.pigface.model.PicturesVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The insurance detail, its photo strips and saving them with watermarks, and the photo viewers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InsureDetailTest {

    @Test
    public void detailShowsFieldsPhotoStripsAndSavesWatermarkedPhotos() throws Exception {
        AppTestSupport.loginAsStaff();
        String token = AppTestSupport.staffToken();
        JSONObject peasant = AppTestSupport.createPeasant("dt" + System.nanoTime(), "周九");
        // The houses go up as one JSON string: f1 counted 3 pigs and f2 counted 2, so 3 + 2 = 5
        // matches the aiNumber sent, and the environment photo has no count.
        String houses = "[{\"environmentPictureList\":[{\"url\":\"" + upload("e") + "\",\"type\":\"PIG_ENVIRONMENT\"}],"
                + "\"farmPictureList\":[{\"url\":\"" + upload("f1") + "\",\"pigAiNumber\":3},{\"url\":\"" + upload("f2")
                + "\",\"pigAiNumber\":2}]}]";
        // The answered VO supplies the policy number, effective days, start and create times and
        // id that the screen's texts are compared against.
        JSONObject vo = (JSONObject) AppTestSupport.serverCall("/insurance/add", token, "peasantUserId", peasant.getString("id"),
                "type", "FATTEN", "step", "4", "insuredNumber", "5", "aiNumber", "5", "colonyHouseFormList", houses);

        InsureDetailActivity activity = AppTestSupport.start(InsureDetailActivity.class,
                new Intent().putExtra("insuranceId", vo.getString("id"))); // as the insure list opens a step-4 row
        // The detail loads asynchronously; the peasant name appearing is taken as the sign that
        // every field is filled.
        AppTestSupport.waitUntil("detail loaded", () -> "周九".equals(text(activity, R.id.peasant_name)));
        // Id number, address and phone are the profile values the tests expect createPeasant to
        // have given the peasant.
        assertEquals("11010519491231002X", text(activity, R.id.id_number_no));
        assertEquals("测试村", text(activity, R.id.address));
        assertEquals("13912345678", text(activity, R.id.phone_number));
        // Both expected dates are formatted in the JVM's default zone: the start date to the day,
        // the create time to the second.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(vo.getDate("startDate")), text(activity, R.id.effective_time));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(vo.getDate("createTime")), text(activity, R.id.operation_time));
        // FATTEN shows as this type label, and the counts below show with a unit after a space.
        assertEquals("肥猪险", text(activity, R.id.insure_type));
        assertEquals("5 只", text(activity, R.id.insure_num));
        assertEquals("5 只", text(activity, R.id.ai_num));
        assertEquals(vo.getString("policyNo"), text(activity, R.id.policy_no));
        assertEquals(vo.getString("effectiveDays") + " 天", text(activity, R.id.active_time));
        assertEquals(vo.getString("id"), text(activity, R.id.insure_id));
        // The staff name and phone are those of the account that created the insurance, the one
        // loginAsStaff signs in.
        assertEquals("管理员", text(activity, R.id.staff_name));
        assertEquals("13800000000", text(activity, R.id.staff_phone));

        View row = ((ListView) activity.findViewById(R.id.colony_house_detail_list)).getChildAt(0);
        GridView strip = row.findViewById(R.id.colony_house_photo_list);
        // 3 photos = 1 environment + 2 farm photos in the first house's strip.
        assertEquals(3, strip.getChildCount());
        // Tapping the third photo sends position 2 of 3 and house number 1, since this is the
        // first house.
        strip.getChildAt(2).findViewById(R.id.image).performClick();
        Intent viewer = AppTestSupport.nextStarted(activity);
        assertEquals(ImageDetailsActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(2, viewer.getIntExtra("imagePosition", -1));
        assertEquals(3, viewer.getIntExtra("imageCount", 0));
        assertEquals(1, viewer.getIntExtra("colonyHouseNo", 0));

        int shown = ShadowToast.shownToastCount();
        // Rounded down to a whole second because file modification times can be kept at second
        // resolution; for example 1700000123456 ms becomes 1700000123000, so a file written in the
        // same second still passes the filter below.
        long started = System.currentTimeMillis() / 1000 * 1000;
        row.findViewById(R.id.save_colony_house_img).performClick();
        // The save is asynchronous; a new toast marks its end.
        AppTestSupport.waitUntil("photos saved", () -> ShadowToast.shownToastCount() > shown);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("图片已保存到 "));
        // The toast names the folder after its prefix; only files modified since the click are
        // taken, so saves from earlier runs are not counted.
        File[] saved = new File(toast.substring("图片已保存到 ".length()))
                .listFiles(f -> f.lastModified() >= started);
        // One file per photo in the strip.
        assertEquals(3, saved.length);
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Counts near-white pixels, with every channel above 220, in the lower-left quarter of the
        // first saved photo; more than 50 is taken as watermark text drawn there.
        int white = 0;
        for (int x = 0; x < photo.getWidth() / 2; x++) {
            for (int y = photo.getHeight() / 2; y < photo.getHeight(); y++) {
                int c = photo.getPixel(x, y);
                white += Color.red(c) > 220 && Color.green(c) > 220 && Color.blue(c) > 220 ? 1 : 0;
            }
        }
        assertTrue("watermark text drawn", white > 50);
    }

    @Test
    public void viewerPagesPhotosAndDialogShowsPhotoOrPlaysVideo() throws Exception {
        // Three local photos with ids 40 to 42: the first is an environment photo, the rest are
        // farm photos, all created at epoch 0 at one address.
        List<PicturesVO> photos = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            PicturesVO vo = new PicturesVO();
            vo.setId(40L + i);
            vo.setUrl(AppTestSupport.pigsPicture("v" + i, 1).getAbsolutePath());
            vo.setType(i == 0 ? PicsType.PIG_ENVIRONMENT : PicsType.PIG_FARM);
            vo.setCreateTime(new Date(0));
            vo.setAddress("北纬30.5000 东经114.3000附近");
            photos.add(vo);
        }
        // Position 1 is the second photo, so the page counter reads 2/3.
        Intent intent = new Intent(); // as a house strip sends it for its second photo
        intent.putExtra("imagePosition", 1);
        intent.putExtra("imageCount", 3);
        intent.putExtra("colonyHouseNo", 2);
        intent.putExtra("picturesVOList", (ArrayList<PicturesVO>) photos);
        ImageDetailsActivity viewer = AppTestSupport.start(ImageDetailsActivity.class, intent);
        assertEquals("2/3", text(viewer, R.id.page_text));
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        // The page text joins id, the type label (which carries the house number from
        // colonyHouseNo 2), the formatted time and the address.
        assertEquals("41 圈舍2 - 猪圈1 " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(0))
                + " 北纬30.5000 东经114.3000附近", page(pager, "41"));
        // Idling lets the pager's change reach the page counter.
        pager.setCurrentItem(0);
        AppTestSupport.idle();
        assertEquals("1/3", text(viewer, R.id.page_text));
        assertTrue(page(pager, "40").startsWith("40 圈舍2 - 环境照片 "));

        // This constructor shows a photo: the type CLAIMS_PIG_FACE gives the label checked below,
        // and the video view is collapsed to width 0.
        ImageDialog dialog = new ImageDialog(viewer, photos.get(0).getUrl(), "40", PicsType.CLAIMS_PIG_FACE, null, "村口");
        dialog.show();
        AppTestSupport.idle();
        assertEquals("理赔猪脸照片", ((TextView) dialog.findViewById(R.id.image_type)).getText().toString());
        assertEquals("村口", ((TextView) dialog.findViewById(R.id.image_address)).getText().toString());
        assertEquals(0, dialog.findViewById(R.id.image_video_url).getLayoutParams().width);
        // Tapping the full view dismisses the dialog.
        dialog.findViewById(R.id.full).performClick();
        assertTrue(!dialog.isShowing());

        // Thirty-two zero bytes are enough because the shadowed VideoView only records the path
        // and play state and never decodes the file.
        File video = new File(viewer.getCacheDir(), "face.mp4");
        Files.write(video.toPath(), new byte[32]);
        // The path-only constructor makes a video dialog: the video is started and the image view
        // collapsed to width 0.
        ImageDialog player = new ImageDialog(viewer, video.getPath());
        player.show();
        AppTestSupport.idle();
        VideoView videoView = player.findViewById(R.id.image_video_url);
        assertEquals(video.getPath(), shadowOf(videoView).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
        assertEquals(0, player.findViewById(R.id.image_url).getLayoutParams().width);
    }

    /** id, type, time and address shown on the pager's page of the photo with that id. */
    private static String page(ViewPager pager, String id) {
        // A ViewPager keeps only the pages near the current one as children, in no fixed order, so
        // pages are matched by their id text; null means the page is not laid out.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (id.equals(text(page, R.id.image_id))) {
                return text(page, R.id.image_id) + " " + text(page, R.id.image_type) + " "
                        + text(page, R.id.image_create_time) + " " + text(page, R.id.image_address);
            }
        }
        return null;
    }

    /** Puts a picture into the COS stand-in, as an upload would; answers its url. */
    private static String upload(String name) throws Exception {
        // nanoTime plus the name gives each upload its own object URL under the host from the
        // pigface.cos.host property.
        String url = System.getProperty("pigface.cos.host") + "/public/pig_face/house/" + System.nanoTime() + name + ".png";
        byte[] bytes = Files.readAllBytes(AppTestSupport.pigsPicture(name, 2).toPath());
        // The PUT carries the PNG bytes with no media type, and the response is closed at once
        // because only the stored URL matters.
        new OkHttpClient().newCall(new Request.Builder().url(url).put(RequestBody.create(null, bytes)).build()).execute().close();
        return url;
    }

    private static String text(Activity activity, int id) {
        // Looks up from the decor view so views in any part of the window are found.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
