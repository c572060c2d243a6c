/*
 * Shows a dimmed, centered panel for a just-taken screenshot passed as a "picture" extra, with
 * close, preview, share, delete and edit actions. Without a picture the activity finishes at once
 * and sets up nothing. For non-pro users it also shows a native ad from the shared
 * NativeAdManager. The ad is rendered again on each ACTION_REFRESH_RESULT_NATIVE_AD broadcast, so
 * an ad that loads after the page opens can still appear. Preview and edit finish the page even
 * when starting the next screen fails.
 */
package screen.recorder.modules.screen;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mopub.nativeads.NativeAd;

import org.greenrobot.eventbus.EventBus;

import screen.recorder.R;
import screen.recorder.Thirdparty.CircleProgressBar;
import screen.recorder.common.util.EventLogger;
import screen.recorder.common.util.ProStatus;
import screen.recorder.dao.entity.Picture;
import screen.recorder.modules.BaseActivity;
import screen.recorder.modules.edit.picture.picker.PickerManager;
import screen.recorder.modules.edit.picture.picker.bean.ImageItem;
import screen.recorder.modules.edit.picture.picker.ui.ImageEditActivity;
import screen.recorder.modules.event.RefreshMainPicturePage;
import screen.recorder.modules.main.PicturePreviewActivity;
import screen.recorder.utils.AppUtils;

public class ScreenShotCompletedActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set by loadPictureFromIntent. Every action handler reads its path.
     */
    private Picture picture;
    /**
     * Stays null for pro users, so renderNativeAd returns early and onDestroy skips dismissal.
     */
    private NativeAdManager adManager;
    private View adLayout;
    private CircleProgressBar progressBar;
    private ViewGroup adContainer;
    /**
     * Created only when a picture loaded, so unregisterAdReceiver checks for null.
     */
    private AdRefreshReceiver adRefreshReceiver;

    /**
     * A new dialog is built on each call. Confirming deletes the file, posts
     * RefreshMainPicturePage and closes the page, while cancel only dismisses.
     */
    private void showDeleteDialog() {
        View contentView = View.inflate(getApplicationContext(),R.layout.delete_confirm_dialog,null);
        if (contentView == null) {
            return;
        }

        TextView desc = (TextView) contentView.findViewById(R.id.tv_desc);
        desc.setText(getString(R.string.dialog_delete_pic));

        final Dialog dialog = AppUtils.showCenteredDialog(this,contentView);
        contentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        contentView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.deletePicture(ScreenShotCompletedActivity.this, picture.path);
                //refresh screenshot
                EventBus.getDefault().post(new RefreshMainPicturePage());
                dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * A null intent keeps the previous picture, but an intent without the extra sets it to null.
     * Example: a new intent with no "picture" extra leads to finish() and a false return.
     */
    private boolean loadPictureFromIntent(Intent in) {
        if (in != null) {
            picture = in.getParcelableExtra("picture");
        }

        if (picture == null) {
            finish();
            return false;
        }

        ImageView coverImage = (ImageView) findViewById(R.id.iv_video_thumb);
        Glide.with(this).load(picture.path).into(coverImage);
        return true;
    }

    /**
     * The picker selection is cleared first, so this picture is the only selected item, at index
     * 0. The finally block closes the page even if starting the editor throws.
     */
    private void openImageEditor() {
        try {
            ImageItem item = new ImageItem(picture.path,picture.displayName,picture.dateAdded);
            PickerManager pickerManager = PickerManager.getInstance();
            pickerManager.clearSelection();
            pickerManager.addSelectedItem(0,item);
            Intent intent = new Intent(this, ImageEditActivity.class);
            startActivity(intent);
            EventLogger.logEvent(getApplicationContext(),"image_imageview_edit");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_result_dialog);
        // Dims what lies behind to 40% and centers the window, so the activity looks like a
        // dialog.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            if (lp != null) {
                lp.dimAmount = 0.4f;
                lp.gravity = Gravity.CENTER;
                window.setAttributes(lp);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }

        adLayout = findViewById(R.id.result_ad_layout);
        progressBar = (CircleProgressBar)findViewById(R.id.progressbar);
        adContainer = (ViewGroup)findViewById(R.id.native_ad_container);
        // Click listeners, ads and the receiver are set up only when a picture exists. Otherwise
        // finish() has already been called.
        if (loadPictureFromIntent(getIntent())) {
            findViewById(R.id.iv_close).setOnClickListener(this);
            findViewById(R.id.iv_share).setOnClickListener(this);
            findViewById(R.id.iv_delete).setOnClickListener(this);
            findViewById(R.id.iv_edit).setOnClickListener(this);
            findViewById(R.id.fl_content).setOnClickListener(this);
            findViewById(R.id.iv_play).setVisibility(View.GONE);
            //load ads
            initAdViews();
            adRefreshReceiver = new AdRefreshReceiver();
            registerAdReceiver();
        }
        EventLogger.logEvent(getApplicationContext(),"show_screenshot_result_page");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the picture and thumbnail are replaced. Ads and listeners keep their existing
        // setup.
        loadPictureFromIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the refresh receiver and releases the ad held by the manager.
        unregisterAdReceiver();
        if (adManager != null) {
            adManager.dismiss();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        EventLogger.logEvent(this.getApplicationContext(),"close_screenshot_result_page");
    }

    /**
     * Close and preview leave the page. Share keeps it open, and delete leaves only after
     * confirmation in its dialog. Preview is started with FLAG_ACTIVITY_NEW_TASK, and the page
     * finishes even if that start fails.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
                EventLogger.logEvent(getApplicationContext(),"close_screenshot_result_page");
                finish();
                break;
            case R.id.fl_content:
                try {
                    EventLogger.logEvent(getApplicationContext(),"click_preview_screenshot");
                    Intent in = new Intent(this, PicturePreviewActivity.class);
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    in.putExtra("picture", picture);
                    startActivity(in);
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    finish();
                }
                break;
            case R.id.iv_share:
                AppUtils.shareImage(getApplicationContext(), picture.path);
                EventLogger.logEvent(getApplicationContext(),"click_share_screenshot");
                break;
            case R.id.iv_delete:
                showDeleteDialog();
                EventLogger.logEvent(getApplicationContext(),"click_delete_screenshot");
                break;
            case R.id.iv_edit:
                EventLogger.logEvent(getApplicationContext(),"click_edit_screenshot");
                openImageEditor();
                break;
            default:
                break;
        }
    }

    /**
     * Reacts only to ACTION_REFRESH_RESULT_NATIVE_AD by trying the render again with the manager's
     * current state.
     */
    class AdRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("screen.recorder.ACTION_REFRESH_RESULT_NATIVE_AD".equals(intent.getAction())) {
                renderNativeAd();
            }
        }
    }

    private void registerAdReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("screen.recorder.ACTION_REFRESH_RESULT_NATIVE_AD");
        registerReceiver(adRefreshReceiver, filter);
    }


    private void unregisterAdReceiver() {
        if (adRefreshReceiver != null){
            unregisterReceiver(adRefreshReceiver);
        }
    }

    /**
     * Pro users get no ad views and no manager. Other users see the spinner until renderNativeAd
     * decides what to show.
     */
    private void initAdViews() {
        if (ProStatus.isPro(this)){
            adLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            return;
        }
        adManager = NativeAdManager.getInstance(getApplicationContext());
        progressBar.setVisibility(View.VISIBLE);
        renderNativeAd();
    }

    /**
     * Callable many times: by initAdViews and by each refresh broadcast. In a state other than 0,
     * 1 or 3 with no ad available yet, the current views are left unchanged.
     */
    private void renderNativeAd() {
        if (adContainer == null || adManager == null) return;
        NativeAd ad = adManager.getNativeAd();
        // states 3 and 0 mean no ad will be shown, 1 means a request is still running
        if (adManager.getState() == 3 || adManager.getState() == 0) {
            progressBar.setVisibility(View.GONE);
            adLayout.setVisibility(View.GONE);
            return;
        }

        if (adManager.getState() == 1){
            progressBar.setVisibility(View.VISIBLE);
            return;
        }

        if (ad == null) {
            return;
        }

        progressBar.setVisibility(View.GONE);
        adLayout.setVisibility(View.VISIBLE);
        View view = ad.createAdView(this, null);
        ad.renderAdView(view);
        ad.prepare(view);
        // Clicking the ad hides the ad area, empties the container and dismisses the manager's ad.
        ad.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
            @Override
            public void onImpression(View view) {

            }

            @Override
            public void onClick(View view) {
                adLayout.setVisibility(View.GONE);
                adContainer.removeAllViews();
                if(adManager != null) {
                    adManager.dismiss();
                }
            }

            @Override
            public void setSwipe(boolean isSwipe) {
            }
        });
        // The container is emptied before adding, so each refresh leaves one ad view.
        adContainer.removeAllViews();
        adContainer.addView(view);
    }
}
