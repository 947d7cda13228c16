/*
 * Form screen for adding a farmer record. onCreate binds the views, then tries for a GPS fix and,
 * if one exists, shows its coordinates and asks RequestManager to turn them into an address for
 * the position view. The done button runs requiredData, which marks each empty required field
 * (name, ID number, phone), tests the check digit of an 18-character ID number, and either lists
 * missing fields in a dialog or calls addPeasant. addPeasant sends the typed values behind a
 * loading tip, closes the screen shortly after success and toasts the error on failure; back asks
 * before discarding.
 */
package com.solbevik.pigface;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataHandle;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.solbevik.pigface.net.RequestManager;
import com.solbevik.pigface.util.GPSUtils;
import com.tencent.cos.xml.utils.StringUtils;

public class AddPeasantActivity extends BaseAcitivity implements View.OnClickListener {
    private View backBtnView;
    private Button doneBtn;
    private EditText nameEditView;
    private TextView nameWarningTextView;
    private EditText idNumberEditView;
    private TextView idNumberNoWarningTextView;
    private EditText phoneEditView;
    private TextView phoneWarningTextView;
    private EditText addressEditView;
    private EditText usernameEditView;
    private EditText passwordEditView;
    private TextView longitudeTextView;
    private TextView latitudeTextView;
    private TextView positioningTextView;
    /**
     * Coordinates are stored as decimal strings by getLocation, and address is filled later by the
     * reverse-lookup callback; all three stay null when no fix is available.
     */
    private String latitude;
    private String longitude;
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_peasant);
        initView();
        // Runs after initView because it writes into the coordinate and position text views.
        getLocation();
    }

    private void initView() {
        backBtnView = findViewById(R.id.back_btn);
        backBtnView.setOnClickListener(this);
        doneBtn = findViewById(R.id.done);
        doneBtn.setOnClickListener(this);
        nameEditView = findViewById(R.id.name);
        nameWarningTextView = findViewById(R.id.name_warning);
        idNumberEditView = findViewById(R.id.id_number_no);
        idNumberNoWarningTextView = findViewById(R.id.id_number_no_warning);
        phoneEditView = findViewById(R.id.phone_number);
        phoneWarningTextView = findViewById(R.id.phone_warning);
        addressEditView = findViewById(R.id.address);
        usernameEditView = findViewById(R.id.username);
        passwordEditView = findViewById(R.id.password);
        longitudeTextView = findViewById(R.id.longitude);
        latitudeTextView = findViewById(R.id.latitude);
        positioningTextView = findViewById(R.id.positioning);
    }

    @Override
    public void onClick(View view) {
        if (backBtnView == view) {
            showBackDialog();
        } else if (doneBtn == view) {
            requiredData();
        }
    }

    private void requiredData() {
        // Collects the labels of empty required fields joined by "、" and stays null while none is
        // missing; with name and phone empty it ends as "农户姓名、手机号码".
        String unfilled = null;
        String name = nameEditView.getText().toString();
        if (StringUtils.isEmpty(name)) {
            nameWarningTextView.setText("必填");
            unfilled = "农户姓名";
        } else {
            nameWarningTextView.setText("");
        }
        String idNumberNo = idNumberEditView.getText().toString();
        if (StringUtils.isEmpty(idNumberNo)) {
            idNumberNoWarningTextView.setText("必填");
            if (StringUtils.isEmpty(unfilled)) {
                unfilled = "身份证号";
            } else {
                unfilled = unfilled + "、身份证号";
            }
        } else {
            idNumberNoWarningTextView.setText("");
            // The check digit is tested only at exactly 18 characters, so other lengths pass. A
            // failed check shows its dialog and returns at once, so the phone warning is not
            // refreshed and no missing-fields dialog appears.
            if (idNumberNo.length() == 18) {
                if (!idNumberNoIsLegal(idNumberNo)) {
                    showIdNumberNoDialog();
                    return;
                }
            }
        }
        String phone = phoneEditView.getText().toString();
        if (StringUtils.isEmpty(phone)) {
            phoneWarningTextView.setText("必填");
            if (StringUtils.isEmpty(unfilled)) {
                unfilled = "手机号码";
            } else {
                unfilled = unfilled + "、手机号码";
            }
        } else {
            phoneWarningTextView.setText("");
        }
        // The request is sent only when every required field has text; otherwise one dialog lists
        // all of the missing ones.
        if (!StringUtils.isEmpty(unfilled)) {
            showRequiredDialog(unfilled);
        } else {
            addPeasant();
        }
    }

    private void addPeasant() {
        // Both tips are created before the request so the callbacks can show and dismiss them; the
        // loading tip stays up until either callback runs.
        QMUITipDialog tipDialog = new QMUITipDialog.Builder(this).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING).setTipWord("新增中").create();
        QMUITipDialog finshTipDialog = new QMUITipDialog.Builder(this).setIconType(QMUITipDialog.Builder.ICON_TYPE_SUCCESS).setTipWord("新增成功").create();
        tipDialog.show();
        String name = nameEditView.getText().toString();
        String idNumber = idNumberEditView.getText().toString();
        String phone = phoneEditView.getText().toString();
        // This local address shadows the field of the same name, so the request carries the typed
        // address text, not the looked-up position.
        String address = addressEditView.getText().toString();
        String username = usernameEditView.getText().toString();
        String password = passwordEditView.getText().toString();
        RequestManager.getInstance().addPeasant(name, idNumber, phone, address, username, password, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                tipDialog.dismiss();
                finshTipDialog.show();
                // The success tip stays visible for 500 ms before it is dismissed and the screen
                // closes; posting through doneBtn keeps this on the UI thread.
                doneBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finshTipDialog.dismiss();
                        finish();
                    }
                }, 500);

            }

            @Override
            public void onFailure(Object responseObj) {
                tipDialog.dismiss();
                // The failure value is cast to OkHttpException, and its message is shown as a long
                // toast and logged.
                OkHttpException error = (OkHttpException) responseObj;
                String errMsg = error.getEmsg().toString();
                Toast.makeText(AddPeasantActivity.this, errMsg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", errMsg);
            }
        });

    }

    private void getLocation() {
        // When no location comes back the method stops here, leaving the coordinate views and
        // address untouched and skipping the lookup.
        Location location = GPSUtils.getInstance(this).getLocation();
        if (location == null) {
            return;
        }
        latitude = String.valueOf(location.getLatitude());
        latitudeTextView.setText(latitude);
        longitude = String.valueOf(location.getLongitude());
        longitudeTextView.setText(longitude);
        RequestManager.getInstance().getAddress(latitude, longitude, new DisposeDataHandle(new DisposeDataListener() {

            @Override
            public void onSuccess(Object responseObj) {
                // The lookup result is expected to be a JSONObject whose address value is shown in
                // the position view.
                JSONObject jsonObject = (JSONObject) responseObj;
                address = jsonObject.getString("address");
                positioningTextView.setText(address);
            }

            // A failed lookup is ignored; the position view keeps whatever it showed.
            @Override
            public void onFailure(Object responseObj) {

            }
        }));
    }

    public void showBackDialog() {
        CommomDialog dialog = new CommomDialog(this, R.style.dialog, "放弃新建农户？",
                new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        // Only a confirmed dialog closes the screen and discards the entered data;
                        // otherwise the form stays as it is.
                        if (confirm) {
                            finish();
                        }
                    }
                });
        dialog.setPositiveButton(getResources().getString(R.string.abandon));
        dialog.setPositiveButtonColor(ContextCompat.getColor(this, R.color.warning_color));
        dialog.setNegativeButton(getResources().getString(R.string.but_cancel));
        dialog.show();
    }

    private void showRequiredDialog(String unfilled) {
        // The message is the joined list of missing labels followed by a line saying they must be
        // filled; the single OK button needs no handling.
        CommomDialog dialog = new CommomDialog(this, R.style.dialog, unfilled + "\n必须填写",
                new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {

                    }
                });
        dialog.setPositiveButton(getResources().getString(R.string.ok));
        dialog.show();
    }

    private void showIdNumberNoDialog() {
        CommomDialog dialog = new CommomDialog(this, R.style.dialog, "身份证号码\n格式不正确",
                new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {

                    }
                });
        dialog.setPositiveButton(getResources().getString(R.string.ok));
        dialog.show();
    }

    //18位身份证号码校验位检查
    public boolean idNumberNoIsLegal(String idNumberNo) {
        // Rejects empty and shorter input; for longer strings only the first 18 characters are
        // examined.
        if (StringUtils.isEmpty(idNumberNo) || idNumberNo.length() < 18) {
            return false;
        }
        int sum = 0;
        char[] checkBit = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};
        // Each of the first 17 digits is multiplied by its weight and summed, and sum % 11 picks
        // the expected last character. For seventeen 1s the weights add up to 100, 100 % 11 is 1,
        // so checkBit[1] '0' is expected and "111111111111111110" passes.
        int[] add = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        char[] stringArr = idNumberNo.toCharArray();
        for (int i = 0; i < 17; i++) {
            sum = sum + add[i] * (stringArr[i] - '0');
        }
        // The comparison is case-sensitive, so only an uppercase X matches a check value of X.
        return stringArr[17] == (checkBit[sum % 11]);
    }
}
