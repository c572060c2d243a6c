/*
 * Lets the user pick capture resolution, output height, bitrate, hardware encoding and background
 * blur, and shows the SDK version. loadSettings copies values from the ParameterSettingValues
 * singleton into fields and onto the widgets. The listeners set up in bindListeners then change
 * only those fields while the user edits. Nothing is written back until the user leaves by the
 * title-bar back button or the system back key; saveSettings then pushes the fields into the
 * singleton and saves them through ParameterStore. The chosen output height also picks which
 * suggested bitrate is shown as the input hint.
 */
package screen.recorder.sdk;

import me.drakeet.support.toast.ToastCompat;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.meicam.sdk.NvsStreamingContext;

import screen.recorder.R;
import screen.recorder.sdk.base.BaseActivity;
import screen.recorder.sdk.edit.listener.TitleBarClickListener;
import screen.recorder.sdk.edit.view.CustomTitleBar;
import screen.recorder.sdk.utils.ActivityNavigator;
import screen.recorder.sdk.utils.EditorUtils;
import screen.recorder.sdk.utils.ParameterSettingValues;
import screen.recorder.sdk.utils.ParameterStore;

public class ParameterSettingActivity extends BaseActivity {

    private CustomTitleBar titleBar;
    private RadioGroup captureRatioGroup;
    private RadioButton capture1080Button;
    private RadioButton capture720Button;

    private RadioGroup outputRatioGroup;
    private RadioButton output4kButton;
    private RadioButton output1080Button;
    private RadioButton output720Button;
    private RadioButton output540Button;

    private EditText bitrateEdit;
    private Switch encoderSwitch;
    private Switch blurSwitch;
    private TextView sdkVersionText;

    private String TAG = "ParameterSettingActivity";

    /**
     * Capture choice code: 3 for the 1080 button, 2 for the 720 button.
     */
    private int captureRatio;
    /**
     * Output video height in pixels: 2160, 1080, 720 or 540.
     */
    private int outputRatio;
    /**
     * Only typed values from 0 to 200 reach this field; anything else shows an error toast and
     * leaves the previous value.
     */
    private double bitrate;
    private boolean encoderSupport = false; 		//hardware encoding switching
    private boolean blurBackground = false;

    private ParameterStore valuesStore;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_parameter_setting;
    }

    @Override
    protected void initViews() {
        titleBar = (CustomTitleBar) findViewById(R.id.title_bar);

        captureRatioGroup = (RadioGroup) findViewById(R.id.capture_ratio_sex);
        capture1080Button = (RadioButton) findViewById(R.id.capture_ratio_1080);
        capture720Button = (RadioButton) findViewById(R.id.capture_ratio_720);

        outputRatioGroup = (RadioGroup) findViewById(R.id.out_ratio_sex);
        output4kButton = (RadioButton) findViewById(R.id.output_ratio_4k);
        output1080Button = (RadioButton) findViewById(R.id.output_ratio_1080);
        output720Button = (RadioButton) findViewById(R.id.output_ratio_720);
        output540Button = (RadioButton) findViewById(R.id.output_ratio_540);

        bitrateEdit = (EditText) findViewById(R.id.output_bitrate_editText);

        encoderSwitch = (Switch) findViewById(R.id.encoder_support);
        blurSwitch = (Switch) findViewById(R.id.backgroud_blur);

        sdkVersionText = (TextView)findViewById(R.id.sdkVersion);
    }

    @Override
    protected void setupTitleBar() {
        titleBar.setTextCenter(R.string.setting);
    }

    @Override
    public void loadSettings() {
        ParameterStore.getInstance(getApplicationContext());
        ParameterSettingValues values = ParameterSettingValues.getInstance();
        this.captureRatio = values.getCaptureRatio();
        this.outputRatio  = values.getOutputRatio();
        this.bitrate    = values.getBitrate();
        this.blurBackground = values.isBlurBackground();
        this.encoderSupport = values.isEncoderSupport();

        // A zero or negative bitrate leaves the field empty, so the hint with the suggested
        // bitrate shows instead.
        if(bitrate >0 ){
            String bitrateStr = String.valueOf(bitrate);
            bitrateEdit.setText(bitrateStr);
        }

        // Code 3 checks the 1080 button; every other code, including 2, checks the 720 button.
        if(captureRatio == 3){
            capture1080Button.setChecked(true);
            capture720Button.setChecked(false);
        }else if(captureRatio == 2){
            capture1080Button.setChecked(false);
            capture720Button.setChecked(true);
        }else {
            capture1080Button.setChecked(false);
            capture720Button.setChecked(true);
        }

        RadioButton mButton = null;
        // Any height not listed falls back to the 720 button; for example, a stored 480 checks
        // output720Button and gets the 720 hint.
        switch (outputRatio){
            case 2160:
                mButton = output4kButton;
                break;
            case 1080:
                mButton = output1080Button;
                break;
            case 720:
                mButton = output720Button;
                break;
            case 540:
                mButton = output540Button;
                break;
            default:
                mButton = output720Button;
                break;
        }
        mButton.setChecked(true);
        updateSuggestHint(outputRatio);

        if(blurBackground){
            blurSwitch.setChecked(true);
        }else{
            blurSwitch.setChecked(false);
        }

        if(encoderSupport){
            encoderSwitch.setChecked(true);
        }else {
            encoderSwitch.setChecked(false);
        }

        // streamingContext is inherited, not declared here; the label reads major.minor.revision,
        // so major 2, minor 1 and revision 0 give "SDK 2.1.0".
        NvsStreamingContext.SdkVersion version = streamingContext.getSdkVersion();
        int majorVersion = version.majorVersion;
        int minorVersion = version.minorVersion;
        int revisionNumber = version.revisionNumber;
        sdkVersionText.setText("SDK "+majorVersion+"."+minorVersion+"."+revisionNumber);
    }

    /**
     * Shows the suggested bitrate for the given output height as the input hint.
     */
    private void updateSuggestHint(int index){
        // The settingSuggest array is read by position: 0 for 2160, 1 for 1080, 3 for 540, and 2
        // for 720 or any other height, so it needs at least four entries in that order.
        String[] recommendBitrateResArray = getResources().getStringArray(R.array.settingSuggest);
        String recommend;
        switch (index){
            case 2160:
                recommend = recommendBitrateResArray[0];
                break;
            case 1080:
                recommend = recommendBitrateResArray[1];
                break;
            case 720:
                recommend = recommendBitrateResArray[2];
                break;
            case 540:
                recommend = recommendBitrateResArray[3];
                break;
            default:
                recommend = recommendBitrateResArray[2];
                break;
        }
        bitrateEdit.setHint(recommend);
    }

    @Override
    protected void bindListeners() {
        titleBar.setOnTitleBarClickListener(new TitleBarClickListener() {
            @Override
            public void onBackClick() {
                // Saves before finishing, like onBackPressed, so both ways out keep the edits.
                saveSettings();
                ActivityNavigator.getInstance().finishCurrentActivity();
            }

            @Override
            public void onRightClick() {

            }

            @Override
            public void onCenterClick() {

            }
        });

        captureRatioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                // Only the two known button ids change the field; any other id leaves it as it
                // was.
                switch (checkId) {
                    case R.id.capture_ratio_1080:
                        captureRatio = 3;
                        break;
                    case R.id.capture_ratio_720:
                        captureRatio = 2;
                        break;
                }

            }
        });

        outputRatioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                switch (checkId){
                    case R.id.output_ratio_4k:
                        outputRatio = 2160;
                        break;
                    case R.id.output_ratio_1080:
                        outputRatio = 1080;
                        break;
                    case R.id.output_ratio_720:
                        outputRatio = 720;
                        break;
                    case R.id.output_ratio_540:
                        outputRatio = 540;
                        break;
                }
                // The hint refreshes on every change of selection; switching to 1080 shows entry 1
                // of settingSuggest.
                updateSuggestHint(outputRatio);
            }
        });

        bitrateEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String bitrateStr = editable.toString();
                // EditorUtils.parseDouble is given 0 as its fallback value.
                double value = EditorUtils.parseDouble(bitrateStr, 0d);
                // Out-of-range input only raises the toast: for example, 250 is rejected and
                // bitrate keeps its last accepted value, which is what saveSettings later writes,
                // while 12.5 is stored.
                if(value<0 || value>200){
                    String errorStr = getResources().getString(R.string.input_error);
                    ToastCompat.makeText(getApplicationContext(), errorStr , Toast.LENGTH_SHORT).show();
                }else{
                    bitrate = EditorUtils.parseDouble(bitrateStr, 0d);
                }
            }
        });

        // The switches only update fields; nothing is saved until saveSettings runs.
        encoderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                encoderSupport = isChecked;
            }
        });

        blurSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                blurBackground = isChecked;
            }
        });
    }

    /**
     * Saves the current settings.
     */
    private void saveSettings(){
        // Copies every field into the shared singleton first, then hands the whole object to
        // ParameterStore.save under the name "paramter".
        ParameterSettingValues values = ParameterSettingValues.getInstance();
        valuesStore = ParameterStore.getInstance(getApplicationContext());
        values.setCaptureRatio(captureRatio);
        values.setOutputRatio(outputRatio);
        values.setBitrate(bitrate);
        values.setBlurBackground(blurBackground);
        values.setEncoderSupport(encoderSupport);
        valuesStore.save(getApplicationContext(),values,"paramter");
    }

    @Override
    public void onBackPressed() {
        // Saves before super.onBackPressed, which finishes the activity.
        saveSettings();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

    }
}
