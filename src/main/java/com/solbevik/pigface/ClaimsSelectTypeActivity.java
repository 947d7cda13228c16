/*
 * Runs step one of a claim: picking the FATTEN or FERTILE insurance type for a peasant, then
 * either saving progress or moving on to a photo screen. With no claimsId extra it starts a new
 * claim from the peasant details passed in the intent. With a claimsId it loads the stored claim,
 * restores those details and preselects its type. The chosen type is kept as the enum's
 * description string and turned back into the enum only when saving. A successful save stores the
 * returned id in claimsId, so later saves update that claim and the next screen receives it.
 */
package com.solbevik.pigface;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.renvonix.netlibrary.okhttp.exception.OkHttpException;
import com.renvonix.netlibrary.okhttp.listener.DisposeDataListener;
import com.solbevik.pigface.enums.EnumUtil;
import com.solbevik.pigface.enums.InsuranceType;
import com.solbevik.pigface.model.ClaimsForm;
import com.solbevik.pigface.model.ClaimsVO;
import com.solbevik.pigface.net.RequestManager;
import com.tencent.cos.xml.utils.StringUtils;

public class ClaimsSelectTypeActivity extends BaseAcitivity implements View.OnClickListener{

    private View backBtnView;
    private View fattenBtnView;
    private View fertileBtnView;
    private ImageView selectFattenView;
    private ImageView selectFertileView;
    private Button saveProgressBtn;
    private Button nextStepBtn;
    private String peasantUserId;
    private String name;
    private String idNumberNo;
    private String phoneNumber;
    private String address;
    /**
     * Empty for a claim not yet saved. It is set from the intent or by the first successful save,
     * and it decides between add and update.
     */
    private String claimsId;
    /**
     * Description string of the chosen InsuranceType. It stays null until a tile is tapped or a
     * loaded claim has a known type; requiredType blocks saving and continuing while it is empty.
     */
    private String type;
    private ClaimsVO claimsVO;
    /**
     * Number of this screen's step. It is sent with every save and passed on as lastStep; nothing
     * here changes it.
     */
    private int step = 1;
    /**
     * Decides which photo activity follows, and is saved with the claim.
     */
    private boolean isLargeClaims;
    private TextView warningTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claims_select_type);

        claimsId = getIntent().getStringExtra("claimsId");

        // Views are bound before either branch because both initData and the getClaims callback
        // write into them.
        initView();

        // A new claim takes the peasant details straight from the intent. An existing claim gets
        // them from the server, so the labels are filled only once the reply arrives.
        if (StringUtils.isEmpty(claimsId)) {
            peasantUserId = getIntent().getStringExtra("peasantUserId");
            name = getIntent().getStringExtra("name");
            idNumberNo = getIntent().getStringExtra("idNumberNo");
            phoneNumber = getIntent().getStringExtra("phoneNumber");
            address = getIntent().getStringExtra("address");
            isLargeClaims = getIntent().getBooleanExtra("isLargeClaims", false);
            initData();
        } else {
            getClaims();
        }
    }

    private void initData() {
        TextView mName = findViewById(R.id.peasant_name);
        mName.setText(name);
        TextView mIdNumberNo = findViewById(R.id.id_number_no);
        mIdNumberNo.setText(idNumberNo);
        TextView mPhoneNumber = findViewById(R.id.phone_number);
        mPhoneNumber.setText(phoneNumber);
        TextView mAddress = findViewById(R.id.address);
        mAddress.setText(address);
    }

    private void initView() {
        warningTextView = findViewById(R.id.warning);
        backBtnView = findViewById(R.id.back_btn);
        backBtnView.setOnClickListener(this);
        fattenBtnView = findViewById(R.id.fatten);
        fattenBtnView.setOnClickListener(this);
        selectFattenView = findViewById(R.id.select_fatten);
        fertileBtnView = findViewById(R.id.fertile);
        fertileBtnView.setOnClickListener(this);
        selectFertileView = findViewById(R.id.select_fertile);
        saveProgressBtn = findViewById(R.id.save_progress);
        saveProgressBtn.setOnClickListener(this);
        nextStepBtn = findViewById(R.id.next_step);
        nextStepBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (backBtnView == v) {
            ClaimsSelectTypeActivity.this.finish();
        } else if (fattenBtnView == v) {
            // Tapping a tile highlights it, resets the other tile's border and tick, and records
            // that type. The FERTILE branch mirrors this one.
            fattenBtnView.setBackground(ContextCompat.getDrawable(this, R.drawable.insure_type_selected_border));
            fertileBtnView.setBackground(ContextCompat.getDrawable(this, R.drawable.insure_type_border));
            selectFattenView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selected_type_icon));
            selectFertileView.setImageDrawable(null);
            type = InsuranceType.FATTEN.getDesc();
        } else if (fertileBtnView == v) {
            fertileBtnView.setBackground(ContextCompat.getDrawable(this, R.drawable.insure_type_selected_border));
            fattenBtnView.setBackground(ContextCompat.getDrawable(this, R.drawable.insure_type_border));
            selectFertileView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selected_type_icon));
            selectFattenView.setImageDrawable(null);
            type = InsuranceType.FERTILE.getDesc();
        } else if (saveProgressBtn == v) {
            // Both actions stop here and show the prompt until a type is picked.
            if (!requiredType()) {
                return;
            }
            saveClaims();
        } else if (nextStepBtn == v) {
            if (!requiredType()) {
                return;
            }
            // Carries everything the photo step needs. claimsId is still empty here if progress
            // was never saved.
            Intent intent = new Intent();
            intent.putExtra("lastStep", step);
            intent.putExtra("claimsId", claimsId);
            intent.putExtra("peasantUserId", peasantUserId);
            intent.putExtra("type", type);
            intent.putExtra("peasantName", name);
            intent.putExtra("isLargeClaims", isLargeClaims);
            // Large claims continue to a separate photo activity.
            if (isLargeClaims) {
                intent.setClass(this, ClaimsLargeTakeDeadPigPhotoActivity.class);
            } else {
                intent.setClass(this, ClaimsTakeDeadPigPhotoActivity.class);
            }
            startActivity(intent);
        }
    }

    /**
     * Shows the prompt and returns false while no type is picked; once one is picked it clears the
     * prompt and returns true.
     */
    private boolean requiredType() {
        if (StringUtils.isEmpty(type)) {
            warningTextView.setText("请点击选择");
            return false;
        } else {
            warningTextView.setText("");
            return true;
        }
    }

    private void getClaims() {
        QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("加载中")
                .create();
        tipDialog.show();

        RequestManager.getInstance().getClaimsById(claimsId, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                JSONObject jsonObject = (JSONObject)responseObj;
                claimsVO = jsonObject.toJavaObject(ClaimsVO.class);
                // A missing field stays null, as a missing extra does for a new claim.
                peasantUserId = claimsVO.getPeasantUserId() == null ? null : String.valueOf(claimsVO.getPeasantUserId());
                // These fields replace the intent extras used for a new claim, so saving and the
                // next step behave the same for both paths.
                name = claimsVO.getPeasantName();
                idNumberNo = claimsVO.getPeasantIdNumber();
                phoneNumber = claimsVO.getPeasantPhone();
                address = claimsVO.getPeasantAddress();
                isLargeClaims = claimsVO.getIsLargeClaims();

                // A claim whose type matches neither constant leaves both tiles unselected and
                // type null, so the user must pick one before saving or continuing.
                if (claimsVO.getType() == InsuranceType.FATTEN) {
                    fattenBtnView.setBackground(ContextCompat.getDrawable(ClaimsSelectTypeActivity.this, R.drawable.insure_type_selected_border));
                    fertileBtnView.setBackground(ContextCompat.getDrawable(ClaimsSelectTypeActivity.this, R.drawable.insure_type_border));
                    selectFattenView.setImageDrawable(ContextCompat.getDrawable(ClaimsSelectTypeActivity.this, R.drawable.selected_type_icon));
                    selectFertileView.setImageDrawable(null);
                    type = InsuranceType.FATTEN.getDesc();
                } else if (claimsVO.getType() == InsuranceType.FERTILE) {
                    fertileBtnView.setBackground(ContextCompat.getDrawable(ClaimsSelectTypeActivity.this, R.drawable.insure_type_selected_border));
                    fattenBtnView.setBackground(ContextCompat.getDrawable(ClaimsSelectTypeActivity.this, R.drawable.insure_type_border));
                    selectFertileView.setImageDrawable(ContextCompat.getDrawable(ClaimsSelectTypeActivity.this, R.drawable.selected_type_icon));
                    selectFattenView.setImageDrawable(null);
                    type = InsuranceType.FERTILE.getDesc();
                }

                // Called only after the fields above are filled from the claim, so the labels show
                // the stored values.
                initData();

                tipDialog.dismiss();
            }

            @Override
            public void onFailure(Object responseObj) {
                // On failure the fields keep their defaults and the labels stay as laid out.
                tipDialog.dismiss();
                String errMsg = ((OkHttpException)responseObj).getEmsg().toString();
                Toast.makeText(ClaimsSelectTypeActivity.this, errMsg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", errMsg);
            }
        });
    }

    private void saveClaims() {
        final QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("进度保存中")
                .create();
        tipDialog.show();

        ClaimsForm claimsForm = new ClaimsForm();
        claimsForm.setStep(step);
        // A null id is sent as null; any other value is parsed to a Long.
        claimsForm.setPeasantUserId(peasantUserId == null ? null : Long.valueOf(peasantUserId));
        // Maps the stored description back to its InsuranceType; requiredType has already ensured
        // it is not empty.
        claimsForm.setType(EnumUtil.descOf(type, InsuranceType.class));
        claimsForm.setIsLargeClaims(isLargeClaims);
        // Without an id the claim is created. With one, the same form carries the id and updates
        // that claim.
        if (StringUtils.isEmpty(claimsId)) {
            RequestManager.getInstance().addClaims(claimsForm, getDisposeDataListener(tipDialog));
        } else {
            claimsForm.setId(Long.valueOf(claimsId));
            RequestManager.getInstance().updateClaims(claimsForm, getDisposeDataListener(tipDialog));
        }
    }

    /**
     * Shared by add and update. On success the server's returned claim supplies the id, so after
     * the first add each later save goes to update instead of creating another claim.
     */
    private DisposeDataListener getDisposeDataListener(final QMUITipDialog tipDialog) {
        return new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                JSONObject jsonObject = (JSONObject)responseObj;
                ClaimsVO claimsVO = jsonObject.toJavaObject(ClaimsVO.class);
                // Held for the next save and passed to the next step's intent.
                claimsId = claimsVO.getId().toString();
                Toast.makeText(ClaimsSelectTypeActivity.this, "进度保存成功", Toast.LENGTH_LONG).show();
                tipDialog.dismiss();
            }

            @Override
            public void onFailure(Object responseObj) {
                tipDialog.dismiss();
                // The failure object is cast to OkHttpException; its message is shown and logged,
                // and claimsId is left as it was.
                String errMsg = ((OkHttpException)responseObj).getEmsg().toString();
                Toast.makeText(ClaimsSelectTypeActivity.this, errMsg, Toast.LENGTH_LONG).show();
                LogUtility.e("errMsg", errMsg);
            }
        };
    }
}
