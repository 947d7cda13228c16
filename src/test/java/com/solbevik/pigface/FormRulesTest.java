/*
 * Checks the validation rules of the register, add-peasant and add-staff forms by tapping done and
 * reading the latest dialog. dialogMessage walks the dialog's view tree depth first and collects
 * every TextView's text. It drops the first "好的" and the first empty string, then joins the rest
 * with "|". A message spread over several TextViews therefore compares as one string. Each form is
 * started with a plain intent, and fields are filled by setting their text directly.
 */
package com.solbevik.pigface;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The register, add-peasant and add-staff forms' rules: the ID check digit and the required-field dialogs. */
@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {

    /**
     * The dialog shown for a rejected ID.
     */
    private static final String BAD_ID = "身份证号码\n格式不正确";

    @Test
    public void idCheckDigitAsTheScreensApplyIt() {
        Activity peasant = screen(AddPeasantActivity.class);
        Activity register = screen(RegisterActivity.class);
        for (Activity form : new Activity[]{peasant, register}) {
            // a passed ID leads on to the next required field, left empty here
            String next = form == peasant ? "手机号码\n必须填写" : "验证码、账号、密码\n必须填写";
            type(form, R.id.name, "周");
            // Mod-11 check digit on the first 17 digits of "440304198506123017": with weights 7 9
            // 10 5 8 4 2 1 6 3 7 9 10 5 8 4 2, the products sum to 269. 269 mod 11 = 5, and
            // remainder 5 maps to 7, which is the last digit. The same sum for the first ID gives
            // remainder 2, which maps to an uppercase X.
            assertEquals(next, submitId(form, "11010519491231002X"));
            assertEquals(next, submitId(form, "440304198506123017"));
            assertEquals(BAD_ID, submitId(form, "440304198506123018"));
            // Only an uppercase X is accepted, so the same ID ending in a lowercase x is rejected.
            assertEquals(BAD_ID, submitId(form, "11010519491231002x"));
            // Per these expectations, a 15-character ID and a 19-character one both pass on to the
            // next field, so the check digit is judged only on 18-character input.
            assertEquals(next, submitId(form, "110105491231002"));
            assertEquals(next, submitId(form, "11010519491231002X0"));
        }
    }

    @Test
    public void requiredFieldsAreListedInOneDialog() {
        Activity peasant = screen(AddPeasantActivity.class);
        assertEquals("农户姓名、身份证号、手机号码\n必须填写", done(peasant));
        // Along with the dialog, each empty required field gets "必填" next to it.
        assertEquals("必填", text(peasant, R.id.phone_warning));

        Activity staff = screen(AddStaffActivity.class);
        assertEquals("姓名、手机号码、账号、密码\n必须填写", done(staff));
        type(staff, R.id.name, "吴");
        type(staff, R.id.password, "p");
        assertEquals("手机号码、账号\n必须填写", done(staff));
        // Filled fields drop out of the list and their warnings are cleared, while fields that are
        // still empty keep "必填".
        assertEquals("", text(staff, R.id.name_warning));
        assertEquals("必填", text(staff, R.id.username_warning));

        Activity register = screen(RegisterActivity.class);
        assertEquals("农户姓名、身份证号、验证码、\n账号、密码\n必须填写", done(register));
        type(register, R.id.name, "郑");
        assertEquals("身份证号、验证码、账号、\n密码\n必须填写", done(register));
        type(register, R.id.id_number_no, "110105491231002");
        type(register, R.id.username, "u");
        assertEquals("验证码、密码\n必须填写", done(register));
        assertEquals("必填", text(register, R.id.password_warning));
        assertEquals("", text(register, R.id.username_warning));
        // Asking for a code with no phone number shows its own dialog and leaves the button text
        // unchanged.
        register.findViewById(R.id.get_code).performClick();
        AppTestSupport.idle();
        assertEquals("手机号码\n必须填写", dialogMessage());
        assertEquals("获取验证码", text(register, R.id.get_code));
    }

    /** The screen as its caller starts it (a plain intent), on a device without a location fix. */
    private static Activity screen(Class<? extends Activity> type) {
        return AppTestSupport.start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    private static String submitId(Activity form, String id) {
        type(form, R.id.id_number_no, id);
        return done(form);
    }

    private static String done(Activity form) {
        form.findViewById(R.id.done).performClick();
        AppTestSupport.idle();
        return dialogMessage();
    }

    /** The message of the latest dialog: its texts other than the button. */
    private static String dialogMessage() {
        List<String> texts = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        // List.remove(Object) removes only the first equal element, so a second "好的" or empty text
        // would stay in the message.
        texts.remove("好的");
        texts.remove("");
        return String.join("|", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // The ViewGroup test in the loop condition ends the loop at once for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }
}
