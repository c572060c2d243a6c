/*
 * Runs the live-stream settings screen: initViews reads the stored resolution width, latency and
 * bit rate from PrefUtils and shows them as row tips, and onClick sends each row tap to a dialog
 * builder. The resolution, bit-rate and latency dialogs share one Dialog from getDialog, pre-check
 * a radio button from a stored index, write both index and value back to preferences on each
 * change, and log the stored value when dismissed. The logout dialog disconnects
 * PlusSignInManager, clears the stored account name and closes both this screen and
 * YoutubeCreateLiveActivity. An image picked from the gallery under request code 100 comes back
 * through onActivityResult, which gives its file path to YoutubeManager as the cover path.
 */
package screen.recorder.modules.live.platforms.youtube.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import screen.recorder.R;
import screen.recorder.common.util.EventLogger;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.modules.BaseActivity;
import screen.recorder.modules.live.common.signin.PlusSignInManager;
import screen.recorder.modules.live.platforms.youtube.YoutubeManager;
import screen.recorder.modules.live.platforms.youtube.YoutubeAuth;

/**
 * Implements View.OnClickListener so that a single onClick serves the setting rows, the close icon
 * and the logout button.
 */
public class YoutubeSettingActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * The three tip TextViews are filled in initViews and then rewritten by the dialog listeners,
     * so initViews must run before any dialog opens.
     */
    private TextView latencyTip;
    private TextView resolutionTip;
    private TextView bitRateTip;
    /**
     * Assigned only when a non-empty account name exists while initViews runs.
     */
    private TextView  accountDesc;
    /**
     * Created lazily by getDialog and reused by all three choice dialogs; each show call gives it
     * a new content view and a new dismiss listener.
     */
    private Dialog dialog;
    /**
     * The row layouts are kept as fields so onDestroy can remove the click listeners that point
     * back to this activity.
     */
    private RelativeLayout resolutionItem;
    private RelativeLayout bitRateItem;
    private RelativeLayout latencyItem;
    private RelativeLayout coverItem;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ytb_live_setting_activity_layout);
        
        // initViews looks views up with findViewById, so it has to run after setContentView.
        initViews();
    }

    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The null checks cover the case where initViews never reached a row.
        if(resolutionItem != null)
        {
            resolutionItem.setOnClickListener(null);
        }
        if(bitRateItem != null)
        {
            bitRateItem.setOnClickListener(null);
        }
        if(latencyItem != null)
        {
            latencyItem.setOnClickListener(null);
        }
        if(coverItem!=null)
        {
            coverItem.setOnClickListener(null);
        }
    }

    @Override
    protected void onPause() 
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    /**
     * Sets up the icon and title of each row and shows its tip, then fills the tips from stored
     * preferences and the account row from the signed-in name.
     */
    private void initViews()
    {
        findViewById(R.id.iv_close).setOnClickListener(this);
        
        findViewById(R.id.btn_logout).setOnClickListener(this);
        
        // Every row reuses the child ids iv_icon, tv_title and tv_tip, so each lookup is scoped to
        // its own row instead of the whole activity.
        resolutionItem = (RelativeLayout)findViewById(R.id.ytb_resolution);
        resolutionItem.setOnClickListener(this);
        ((ImageView)resolutionItem.findViewById(R.id.iv_icon)).setImageResource(R.drawable.ic_setting_resolution);
        ((TextView)resolutionItem.findViewById(R.id.tv_title)).setText(R.string.ytb_live_set_resolution);
        resolutionTip = (TextView)resolutionItem.findViewById(R.id.tv_tip);
        resolutionTip.setVisibility(View.VISIBLE);
        
        latencyItem = (RelativeLayout)findViewById(R.id.ytb_latency);
        latencyItem.setOnClickListener(this);
        ((ImageView)latencyItem.findViewById(R.id.iv_icon)).setImageResource(R.drawable.ic_setting_steam);
        ((TextView)latencyItem.findViewById(R.id.tv_title)).setText(R.string.ytb_live_set_latency);
        latencyTip = (TextView)latencyItem.findViewById(R.id.tv_tip);
        latencyTip.setVisibility(View.VISIBLE);
        
        bitRateItem = (RelativeLayout)findViewById(R.id.ytb_bit_rates);
        bitRateItem.setOnClickListener(this);
        ((ImageView)bitRateItem.findViewById(R.id.iv_icon)).setImageResource(R.drawable.ic_settings_bit);
        ((TextView)bitRateItem.findViewById(R.id.tv_title)).setText(R.string.ytb_live_set_bit_rate);
        bitRateTip = (TextView)bitRateItem.findViewById(R.id.tv_tip);
        bitRateTip.setVisibility(View.VISIBLE);
        
        // The cover row is hidden and, unlike the other rows, gets no click listener here.
        coverItem = (RelativeLayout)findViewById(R.id.ytb_cover);
        coverItem.setVisibility(View.GONE);
        ((ImageView)coverItem.findViewById(R.id.iv_icon)).setImageResource(R.drawable.ic_setting_image);
        ((TextView)coverItem.findViewById(R.id.tv_title)).setText(R.string.ytb_live_set_cover);
        
        RelativeLayout account = (RelativeLayout)findViewById(R.id.ytb_account);
        ((ImageView)account.findViewById(R.id.iv_icon)).setImageResource(R.drawable.ic_account);
        ((TextView)account.findViewById(R.id.tv_title)).setText(R.string.ytb_live_set_account);
        // The account row hides its choice indicator and has no click listener; it only shows the
        // name.
        account.findViewById(R.id.iv_choice).setVisibility(View.INVISIBLE);
        // The account description stays hidden when the name is null or empty.
        String name =PlusSignInManager.getInstance(getApplicationContext()).getAccountName();
        if(!TextUtils.isEmpty(name))
        {
            accountDesc = (TextView)account.findViewById(R.id.tv_desc);
            accountDesc.setText(name);
            accountDesc.setVisibility(View.VISIBLE);
        }
        
        // The defaults 720, "low" and 2500 agree with the default selected index 1 used by each
        // dialog, where index 1 means 720p, 2500 kbps and low latency.
        int width = (Integer)PrefUtils.getValue(getApplicationContext(), "pref_live_resolution_width_key", 720);
        String latency = (String)PrefUtils.getValue(getApplicationContext(), "pref_live_latency_key", "low");
        int rate = (Integer)PrefUtils.getValue(getApplicationContext(), "pref_live_rate_key", 2500);
        
        // Any stored value other than "low" is shown as normal latency.
        latencyTip.setText("low".equals(latency) ?R.string.ytb_live_latency_low : R.string.ytb_live_latency_normal);
        
        // For example, a stored width of 480 shows "480p".
        resolutionTip.setText(String.valueOf(width) + "p");
        
        bitRateTip.setText(String.valueOf(rate) + "kbps");
    }
    
    /**
     * 设置自定义dialog的布局
     */
    private void setDialogLayout(Dialog dialog)
    {
        // Returns without change for a null dialog, so callers need no check of their own.
        if(dialog == null)
        {
            return;
        }
        
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Assigning the field replaces every flag already on the window with FLAG_DIM_BEHIND
        // alone.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Content behind the dialog is darkened by 30 percent.
        params.dimAmount = 0.3f;
        // Width comes from a dimension resource; height wraps the content and the window is
        // centred.
        params.width = getResources().getDimensionPixelSize(R.dimen.dialog_width);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
    }
    
    /**
     * 打开图库选取图片
     */
    private void openImagePicker()
    {
        // The exception is caught and printed, so a failed launch, for example when no app handles
        // ACTION_PICK, leaves the screen as it was.
        try 
        {
            Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Request code 100 must match the check in onActivityResult, or the result is ignored.
            startActivityForResult(intent, 100);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
    
    /**
     * 显示退出账号对话框
     */
    private void showLogoutDialog()
    {
        final PlusSignInManager manager = PlusSignInManager.getInstance(getApplicationContext());
        // When no account is connected the logout button does nothing and no dialog appears.
        if(manager == null || !manager.isConnected())
        {
            return ;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.ytb_live_account_logout)
                .setCancelable(true)
                .setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        dialog.cancel();
                        
                    }
                }).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // On confirm: close the dialog, disconnect, store an empty account name,
                        // clear the shown name, log the event, then close the create-live screen
                        // and this one.
                        dialog.cancel();
                        manager.disconnect();
                        YoutubeAuth.setAccountName(getApplicationContext(), "");
                        accountDesc.setText("");
                        EventLogger.logEvent(getApplicationContext(), "live_logout_youtube");
                        YoutubeCreateLiveActivity.closeActivity();
                        YoutubeSettingActivity.this.finish();
                        
                    }
                });
        builder.create().show();
    }
    
    /**
     * 选取分辨率对话框
     */
    private void showResolutionDialog()
    {
        // The layout is inflated with the application context and with no parent.
        View view = View.inflate(getApplicationContext(), R.layout.live_resolution_dialog, null);
        if(view == null)
        {
            return;
        }
        
        // The shared dialog takes the new view, then its window layout is set before it is shown.
        final Dialog dialog = getDialog();
        dialog.setContentView(view);
        setDialogLayout(dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        
        // All three dialog layouts use the id rg_count for their RadioGroup.
        RadioGroup group = (RadioGroup)view.findViewById(R.id.rg_count);
        int selectedItem = (Integer)PrefUtils.getValue(getApplicationContext(), 
                "pref_live_resolution_selected_item", 1);
        // The stored index is used as a child position, so the order of buttons in the layout must
        // match the indices 0 to 4 set below; getChildAt returns null for an index out of range,
        // and then nothing is pre-checked.
        RadioButton button = (RadioButton)group.getChildAt(selectedItem);
        if(button != null) 
        {
            button.setChecked(true);
        }
        
        // The listener is attached after the pre-check, so opening the dialog writes nothing to
        // preferences.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId) 
            {
                // These values stay in place when the checked id matches no case.
                int width = 720;
                int height = 1280;
                int index = 0;
                switch(group.getCheckedRadioButtonId())
                {
                    // For example, choosing 480 gives width 480, height 854 and index 2, so the
                    // tip shows "480p" and index 2 is stored for the next opening.
                    case R.id.rb_resolution_1080:
                        width = 1080;
                        height = 1920;
                        index = 0;
                        break;
                        
                    case R.id.rb_resolution_720:
                        width = 720;
                        height = 1280;
                        index = 1;
                        break;
                        
                    case R.id.rb_resolution_480:
                        width = 480;
                        height = 854;
                        index = 2;
                        break;
                        
                    case R.id.rb_resolution_360:
                        width = 360;
                        height = 640;
                        index = 3;
                        break;
                        
                    case R.id.rb_resolution_240:
                        width = 240;
                        height = 426;
                        index = 4;
                        break;
                        
                    default:
                        break;
                    
                }
                
                if(resolutionTip != null)
                {
                    resolutionTip.setText(String.valueOf(width) + "p");
                }
                
                // The index is stored next to the width and height so the same button is checked
                // the next time the dialog opens.
                PrefUtils.putValue(getApplicationContext(), 
                        "pref_live_resolution_selected_item", index);
                
                PrefUtils.putValue(getApplicationContext(), "pref_live_resolution_width_key", width);
                PrefUtils.putValue(getApplicationContext(), 
                        "pref_live_resolution_height_key", height);
            }
        });
        
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                dialog.dismiss();
            }
        });
        
        // The dismiss listener runs whether the dialog closes through the close icon, an outside
        // touch or back, and it logs the stored values even when nothing changed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog) 
            {
                Bundle param = new Bundle();
                // The values are read back from preferences instead of taken from the listener, so
                // the event holds what was last saved.
                param.putInt("width", (Integer)PrefUtils.getValue(getApplicationContext(), 
                        "pref_live_resolution_width_key", 720));
                param.putInt("height", (Integer)PrefUtils.getValue(getApplicationContext(), 
                        "pref_live_resolution_height_key", 1280));
                EventLogger.logEvent(getApplicationContext(), "liveresolution_changed", param);
            }
        });
    }
    
    /**
     * 选取比特率对话框
     */
    private void showBitRateDialog()
    {
        // Follows the same steps as the resolution dialog, with one stored value, the bit rate in
        // kbps.
        View view = View.inflate(getApplicationContext(), R.layout.live_bit_rate_dialog, null);
        if(view == null)
        {
            return;
        }
        
        final Dialog dialog = getDialog();
        dialog.setContentView(view);
        setDialogLayout(dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        
        RadioGroup group = (RadioGroup)view.findViewById(R.id.rg_count);
        int selectedItem = (Integer)PrefUtils.getValue(getApplicationContext(), 
                "pref_live_rate_selected_item", 1);
        // As with resolution, the child position must match the index mapping in the listener
        // below.
        RadioButton button = (RadioButton)group.getChildAt(selectedItem);
        if(button != null) 
        {
            button.setChecked(true);
        }
        
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId) 
            {
                // For example, choosing 1000 stores index 2 and bit rate 1000, and the tip shows
                // "1000kbps".
                int bitrate = 2500;
                int index = 0;
                switch(group.getCheckedRadioButtonId())
                {
                    case R.id.rb_rate_4500:
                        bitrate = 4500;
                        index = 0;
                        break;
                    
                    case R.id.rb_rate_2500:
                        bitrate = 2500;
                        index = 1;
                        break;
                        
                    case R.id.rb_rate_1000:
                        bitrate = 1000;
                        index = 2;
                        break;
                        
                    case R.id.rb_rate_750:
                        bitrate = 750;
                        index = 3;
                        break;
                        
                    case R.id.rb_rate_400:
                        bitrate = 400;
                        index = 4;
                        break;
                        
                    default:
                        break;
                    
                }
                
                if(bitRateTip != null)
                {
                    bitRateTip.setText(String.valueOf(bitrate) + "kbps");
                }
                
                // The index is stored so the same button is pre-checked the next time.
                PrefUtils.putValue(getApplicationContext(), "pref_live_rate_selected_item", index);
                
                PrefUtils.putValue(getApplicationContext(), "pref_live_rate_key", bitrate);
            }
        });
        
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                dialog.dismiss();
            }
        });
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog) 
            {
                Bundle param = new Bundle();
                param.putInt("bitrate", (Integer)PrefUtils.getValue(getApplicationContext(), 
                        "pref_live_rate_key", 2500));
                // The event carries the stored bit rate, falling back to 2500 when no value was
                // ever saved.
                EventLogger.logEvent(getApplicationContext(), "bitrates_changed", param);
            }
        });
    }
    
    /**
     * 显示设置滞后时间对话框
     */
    private void showLatencyDialog()
    {
        // Offers two choices; index 0 is normal and index 1 is low, matching the default index 1
        // and the "low" default in initViews.
        View view = View.inflate(getApplicationContext(), R.layout.live_latency_dialog, null);
        if(view == null)
        {
            return;
        }
        
        final Dialog dialog = getDialog();
        dialog.setContentView(view);
        setDialogLayout(dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        
        RadioGroup group = (RadioGroup)view.findViewById(R.id.rg_count);
        int selectedItem = (Integer)PrefUtils.getValue(getApplicationContext(), 
                "pref_live_latency_selected_item", 1);
        RadioButton button = (RadioButton)group.getChildAt(selectedItem);
        if(button!=null)
        {
            button.setChecked(true);
        }
        
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId) 
            {
                // With no matching id, latency stays "low" but index stays 0.
                String selectedLatency = "low";
                int index = 0;
                switch(group.getCheckedRadioButtonId())
                {
                    case R.id.rb_latency_normal:
                        selectedLatency = "normal";
                        index = 0;
                        break;
                    
                    case R.id.rb_latency_low:
                        selectedLatency = "low";
                        index = 1;
                        break;
                    
                    default:
                        break;
                }
                
                if(latencyTip!=null)
                {
                    latencyTip.setText(selectedLatency == "low" ?R.string.ytb_live_latency_low : R.string.ytb_live_latency_normal);
                }
                
                PrefUtils.putValue(getApplicationContext(), "pref_live_latency_selected_item", index);
                
                // The stored string is what initViews later compares with "low" to pick the tip
                // text.
                PrefUtils.putValue(getApplicationContext(), "pref_live_latency_key", selectedLatency);
            }
        });
        
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                dialog.dismiss();
            }
        });
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog) 
            {
                // The event name is built from the stored value, for example "latency_low";
                // "normal" is used only when the key was never written.
                EventLogger.logEvent(getApplicationContext(), "latency_" + 
                        PrefUtils.getValue(getApplicationContext(), "pref_live_latency_key", "normal"));
            }
        });
    }
    
    /**
     * 获得对话框实例
     */
    private Dialog getDialog() 
    {
        // Lazy creation keeps a single dialog instance for the activity, so choice dialogs never
        // stack on top of each other.
        if (dialog == null) 
        {
            dialog = new Dialog(this, R.style.dialog);
        }
        return dialog;
    }
    
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result from the picker launched with request code 100 that succeeded and carries
        // data is handled.
        if (requestCode == 100 && resultCode == RESULT_OK && null != data)
        {
            try 
            {
                Uri selectedImage = data.getData();
            
                // The DATA column of the media store holds the file path of the picked image.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
            
                Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
                // A null cursor means the query produced nothing, so the cover path is left
                // unchanged.
                if(cursor == null)
                {
                    return;
                }
                // Moves to the first row, which holds the picked image.
                cursor.moveToFirst();
            
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String imgDecodableString = cursor.getString(columnIndex);
                // The file path read from the row is handed to YoutubeManager as the stream cover.
                YoutubeManager.getInstance(getApplicationContext()).setCoverPath(imgDecodableString);
            
                cursor.close();
           
            } 
            catch (Exception e) 
            {
                // Any failure while reading the path is printed and leaves the cover path
                // unchanged.
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onClick(View v) 
    {
        // Dispatches on the clicked view's id; the close icons inside the dialogs have their own
        // listeners, so iv_close here is only the activity's close button.
        switch (v.getId()) 
        {
            case R.id.ytb_resolution:
                showResolutionDialog();
                break;
                
            case R.id.ytb_latency:
                showLatencyDialog();
                break;
                
            case R.id.ytb_bit_rates:
                showBitRateDialog();
                break;
                
            case R.id.iv_close:
                EventLogger.logEvent(getApplicationContext(), "live_setting_back");
                finish();
                break;
                
            case R.id.btn_logout:
                showLogoutDialog();
                break;
                
            case R.id.ytb_cover:
                EventLogger.logEvent(getApplicationContext(), "live_setting_cover");
                openImagePicker();
                break;
            
            default:
                break;
        }
    }
}
