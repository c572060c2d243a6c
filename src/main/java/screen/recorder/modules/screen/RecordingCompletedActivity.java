/*
 * Presents a just-finished recording in a centred, dimmed activity styled as a dialog, with share,
 * play, delete, edit and close actions for the Video passed in the intent. A native ad fills the
 * ad area according to NativeAdManager's state and is redrawn whenever the refresh broadcast
 * arrives. Pressing play requests an interstitial; PlayerCallback shows it when playback is paused
 * or completes, and closing it offers billing to users without pro. The EventBus, receiver and
 * player callback are registered in onCreate only when a video was found, and onDestroy undoes
 * each of them, frees the ads and restores the floating views.
 */
package screen.recorder.modules.screen;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ixbenex.ads.AdConfig;
import com.ixbenex.ads.AdListener;
import com.ixbenex.ads.AdLoadHelper;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.nativeads.NativeAd;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.R;
import screen.recorder.Thirdparty.CircleProgressBar;
import screen.recorder.common.billing.util.BillingActivity;
import screen.recorder.common.util.EventLogger;
import screen.recorder.common.util.ProStatus;
import screen.recorder.dao.StorageUtils;
import screen.recorder.dao.database.DaoUtil;
import screen.recorder.dao.entity.Video;
import screen.recorder.modules.BaseActivity;
import screen.recorder.modules.event.FinishRecordResultPageEvent;
import screen.recorder.modules.event.RefreshMainVideoPage;
import screen.recorder.modules.event.RefreshPlayVideoPage;
import screen.recorder.modules.floatview.FloatWindowManager;
import screen.recorder.modules.player.PlayerEventListener;
import screen.recorder.modules.player.PlayerLauncher;
import screen.recorder.modules.player.VideoPlayerActivity;
import screen.recorder.sdk.edit.VideoEditActivity;
import screen.recorder.sdk.utils.ActivityNavigator;
import screen.recorder.sdk.utils.EditorUtils;
import screen.recorder.sdk.utils.dataInfo.ClipInfo;
import screen.recorder.sdk.utils.dataInfo.TimelineData;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.LocalAdConfig;

public class RecordingCompletedActivity extends BaseActivity implements View.OnClickListener, AdLoadHelper.EntityAdListener {

    /**
     * The recording shown here, taken from the intent's video extra; every action reads its path,
     * id, type or name.
     */
    private Video video;

    private ViewGroup adContainer;
    private View resultAdLayout;
    private CircleProgressBar progressBar;
    private NativeAdManager nativeAdManager;
    private MoPubInterstitial interstitialAd;
    /**
     * The same slot the interstitial is requested from, used in onDestroy to free the cached ad.
     */
    private static final AdConfig.AdItemConfig resultAdConfig = LocalAdConfig.ENUM_SCREEN_FULL_RECORD_RESULT;

    private NativeAdRefreshReceiver refreshReceiver;
    /**
     * Returned from getAdListener for the result slot, so the ad callbacks for that slot reach
     * this activity.
     */
    private InterstitialAdListener interstitialListener = new InterstitialAdListener();
    /**
     * Guards the interstitial request so it is made once per activity, however often play is
     * pressed.
     */
    private boolean adRequested = false;

    /**
     * Builds the confirm dialog. OK removes the file and the database row, tells the main and
     * player pages to refresh, and closes this activity because the video it shows no longer
     * exists.
     */
    private void showDeleteDialog() {
        View deleteView = View.inflate(getApplicationContext() ,
                R.layout.delete_confirm_dialog, null);
        if (deleteView == null) {
            return;
        }

        final Dialog deleteConfirmDialog = AppUtils.showCenteredDialog(this, deleteView);

        deleteView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteConfirmDialog.dismiss();
            }
        });
        deleteView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StorageUtils.deleteFilePath(video.path);

                // The row is matched by video_id; the success toast depends only on the database
                // delete, not on removing the file.
                String[] arg = {String.valueOf(video.id)};
                boolean delete = DaoUtil.delete(getApplicationContext() , "Video", "video_id =? ", arg);
                if (delete) {
                    Toast.makeText(getApplicationContext() , getString(R.string.record_completed_dialog_delete_success_tip), Toast.LENGTH_SHORT)
                            .show();
                }

                // Posted whether or not the delete succeeded, so the other pages re-read their
                // lists either way.
                EventBus.getDefault().post(new RefreshMainVideoPage());
                EventBus.getDefault().post(new RefreshPlayVideoPage());

                deleteConfirmDialog.dismiss();
                finish();
            }
        });
    }

    // stopType: 0 = paused by the user, 1 = playback completed
    private void reportAdStopEvent(int stopType) {
        // Ad-free users never get an interstitial. For others it is shown only when a cached ad is
        // ready, and the logged event tells whether the stop was a pause or the end of playback.
        if (ProStatus.isAdFree(this)) return;
        if (isAdReady()) {
            boolean shown = showInterstitial();
            if (shown && stopType == 0) {
                EventLogger.logEvent(getApplicationContext(), "ad_show_click_stop_video");
            } else if (shown && stopType == 1) {
                EventLogger.logEvent(getApplicationContext(), "ad_show_auto_stop_video");
            }
        }
    }

    /**
     * Loads the video as the single clip of the shared timeline and opens the editor. The finally
     * block ends this activity in every case, including an empty path or a launch that throws.
     */
    private void openVideoEditor(String videoPath) {
        try {
            if (TextUtils.isEmpty(videoPath)) return;
            ArrayList<ClipInfo> array = new ArrayList<>();
            ClipInfo info = new ClipInfo();
            info.setFilePath(videoPath);
            array.add(info);

            TimelineData.instance().setVideoResolution(EditorUtils.getResolution(2));
            TimelineData.instance().setClipInfoData(array);
            TimelineData.instance().setMakeRatio(2);
            ActivityNavigator.getInstance().startActivity(this , VideoEditActivity.class, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            finish();
        }
    }

    /**
     * Reads the video extra. With a null intent the previous video is kept; if there is still
     * none, the activity finishes and false tells the caller to skip setup. Otherwise Glide loads
     * the thumbnail from the file path.
     */
    private boolean loadVideoFromIntent(Intent intent) {
        if (intent != null) {
            video = intent.getParcelableExtra("video");
        }
        if (video == null) {
            finish();
            return false;
        }

        ImageView thumb = (ImageView) findViewById(R.id.iv_video_thumb);
        Glide.with(this)
                .load(video.path)
                .into(thumb);
        return true;
    }

    /**
     * Called after an interstitial closes; only users with neither a purchase nor a subscription
     * are sent to billing.
     */
    private void promptSubscribeIfNeeded() {
        if (!ProStatus.isPurchased(getApplicationContext()) && !ProStatus.isSubscribed(getApplicationContext())) {
            startBillingActivity();
        }
    }

    private void startBillingActivity() {
        try {
            Intent intent = new Intent();
            intent.setClass(this, BillingActivity.class);
            intent.putExtra("extra_from", "record_result");
            intent.putExtra("extra_is_sub", ProStatus.isSubscribed(getApplicationContext()));
            startActivity(intent);
            EventLogger.logEvent(getApplicationContext(), "sub_launch_result_ads_close");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * EventBus throws when the same subscriber registers twice, hence the check first.
     */
    private void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void registerRefreshReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("screen.recorder.ACTION_REFRESH_RESULT_NATIVE_AD");
        registerReceiver(refreshReceiver, intentFilter);
    }

    /**
     * The receiver exists only if onCreate found a video, so the null check avoids unregistering
     * one that was never registered.
     */
    private void unregisterRefreshReceiver() {
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
        }
    }

    /**
     * Ad-free users get no ad area and no spinner. Others see the spinner until refreshNativeAd
     * reads the manager's state.
     */
    private void setupNativeAd() {
        if (ProStatus.isAdFree(this)) {
            resultAdLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            return;
        }
        nativeAdManager = NativeAdManager.getInstance(getApplicationContext());
        progressBar.setVisibility(View.VISIBLE);
        refreshNativeAd();
    }

    // load state: 0 and 3 hide the ad area, 1 is still loading
    private void refreshNativeAd() {
        // nativeAdManager stays null for ad-free users, so refresh broadcasts are ignored for
        // them.
        if (adContainer == null || nativeAdManager == null) return;
        NativeAd nativeAd = nativeAdManager.getNativeAd();
        if (nativeAdManager.getState() == 3 || nativeAdManager.getState() == 0) {
            progressBar.setVisibility(View.GONE);
            resultAdLayout.setVisibility(View.GONE);
        } else if (nativeAdManager.getState() == 1) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            // Any other state means an ad should be available; if none is returned yet, the
            // current views are left as they are.
            if (nativeAd == null) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            resultAdLayout.setVisibility(View.VISIBLE);
            // The view is created, filled and prepared before it replaces whatever the container
            // held.
            final View adView = nativeAd.createAdView(this, null);
            nativeAd.renderAdView(adView);
            nativeAd.prepare(adView);
            nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                @Override
                public void onImpression(View view) {
                }
                @Override
                public void onClick(View view) {
                    // A click removes the ad from this screen and dismisses it in the manager, so
                    // it does not reappear here.
                    resultAdLayout.setVisibility(View.GONE);
                    adContainer.removeAllViews();
                    if (nativeAdManager != null) nativeAdManager.dismiss();
                }
                @Override
                public void setSwipe(boolean swipe) {
                }
            });
            adContainer.removeAllViews();
            adContainer.addView(adView);
        }
    }

    private void loadInterstitialAd() {
        // Only caches the ad for later; it is shown from the player callback, not here.
        if (!adRequested && !ProStatus.isAdFree(this)) {
            adRequested = true;
            AdLoadHelper.loadCacheAd(LocalAdConfig.ENUM_SCREEN_FULL_RECORD_RESULT);
        }
    }

    /**
     * As a side effect it stores the fetched ad in interstitialAd, which showInterstitial then
     * reuses.
     */
    private boolean isAdReady() {
        Object adObject = AdLoadHelper.getAd(LocalAdConfig.ENUM_SCREEN_FULL_RECORD_RESULT, this);
        if (adObject == null) return false;
        interstitialAd = (MoPubInterstitial) adObject;
        return interstitialAd.isReady();
    }

    private boolean showInterstitial() {
        // An ad already held is shown without asking the helper again; otherwise isAdReady fetches
        // one first.
        if (interstitialAd != null || isAdReady()) {
            return interstitialAd.show();
        } else {
            return false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void FinishRecordResultPageEvent(FinishRecordResultPageEvent event) {
        if (!isFinishing()) {
            onBackPressed();
        }
    }


    /**
     * Only onAdClosed adds behaviour: it destroys the shown interstitial so the next isAdReady
     * fetches a new one, then offers billing.
     */
    private class InterstitialAdListener extends AdListener {

        @Override
        public void onAdClicked() {
            super.onAdClicked();
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            if (interstitialAd != null) {
                interstitialAd.destroy();
                interstitialAd = null;
            }
            promptSubscribeIfNeeded();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }
    }

    @Override
    public AdListener getAdListener(AdConfig.AdItemConfig itemConfig) {
        if (itemConfig == LocalAdConfig.ENUM_SCREEN_FULL_RECORD_RESULT) {
            return interstitialListener;
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_share:
                AppUtils.shareVideo(getApplicationContext(), "", video.path);
                EventLogger.logEvent(getApplicationContext(), "recorder_pop_up_share");
                break;
            case R.id.iv_play:
                // Requested before playback starts so the ad can be ready by the time the user
                // pauses or the video ends.
                loadInterstitialAd();

                // An empty type becomes 4; otherwise the stored string is parsed and passed to the
                // player as the video type.
                int videoType = !TextUtils.isEmpty(video.type) ? Integer.parseInt(video.type) : 4;
                PlayerLauncher.startFullscreen(this, VideoPlayerActivity.class, video.path, videoType, video.name);
                EventLogger.logEvent(getApplicationContext(), "video_play_detail_show");
                EventLogger.logEvent(getApplicationContext(), "recorder_pop_player");
                break;
            case R.id.iv_delete:
                showDeleteDialog();
                EventLogger.logEvent(getApplicationContext(), "recorder_pop_up_delete");
                break;
            case R.id.iv_edit:
                EventLogger.logEvent(getApplicationContext(), "click_edit_screenvideo");
                // openVideoEditor finishes this page itself, so no finish is needed here.
                openVideoEditor(video.path);
                break;
            case R.id.iv_close:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.record_result_dialog);
        // Dims what lies behind by 40 percent and centres the window, so the activity appears as a
        // dialog over the previous screen.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            if (layoutParams != null) {
                layoutParams.dimAmount = 0.4f;
                layoutParams.gravity = Gravity.CENTER;
                window.setAttributes(layoutParams);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }

        resultAdLayout = findViewById(R.id.result_ad_layout);
        progressBar = (CircleProgressBar) findViewById(R.id.progressbar);
        adContainer = (ViewGroup) findViewById(R.id.native_ad_container);
        // Everything below is skipped when there is no video, since the activity is already
        // finishing; the unregister helpers in onDestroy allow for that.
        if (loadVideoFromIntent(getIntent())) {
            findViewById(R.id.iv_close).setOnClickListener(this);
            findViewById(R.id.iv_play).setOnClickListener(this);
            findViewById(R.id.iv_share).setOnClickListener(this);
            findViewById(R.id.iv_delete).setOnClickListener(this);
            findViewById(R.id.iv_edit).setOnClickListener(this);
            // Routes player events to PlayerCallback; onDestroy clears it again by passing null.
            PlayerLauncher.setJcUserAction(new PlayerCallback());
            setupNativeAd();
            refreshReceiver = new NativeAdRefreshReceiver();
            registerRefreshReceiver();

            registerEventBus();
        }
    }

    @Override
    protected void onDestroy() {
        //传null表示清空之前设置的值
        PlayerLauncher.setJcUserAction(null);
        //退出播放器
        PlayerLauncher.release();
        super.onDestroy();
        // Frees the cached ad for the slot, and then the one this page held, so neither outlives
        // the page.
        AdLoadHelper.destroyAd(resultAdConfig);
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        unregisterEventBus();
        unregisterRefreshReceiver();
        if (nativeAdManager != null) nativeAdManager.dismiss();

        // Playback may have hidden the floating views, so they are made visible again whenever
        // this page goes away.
        FloatWindowManager.getInstance(getApplicationContext())
                .showFloatViews(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent replaces the shown video and thumbnail. If it carries no video extra,
        // video becomes null and the activity finishes.
        loadVideoFromIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Redraws the native ad when the refresh action arrives; registered only while the page shows
     * a video.
     */
    class NativeAdRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("screen.recorder.ACTION_REFRESH_RESULT_NATIVE_AD".equals(intent.getAction())) {
                refreshNativeAd();
            }
        }
    }

    class PlayerCallback implements PlayerEventListener {

        @Override
        public void onPlayerEvent(int eventType,String url , int screen, Object... params) {
            // eventType is the player event code named in each log. Start (0) and entering full
            // screen (7) hide the floating views. Start error (1), completion (6) and leaving full
            // screen (8) show them again. Pause (3) and completion (6) may show the interstitial.
            switch (eventType) {
                case 0:
                    Log.i("RecordingCompleted", "ON_CLICK_START_ICON url is : " + url + " screen is : " + screen);
                    FloatWindowManager.getInstance(RecordingCompletedActivity.this.getApplicationContext())
                            .showFloatViews(false);
                    break;
                case 1:
                    Log.i("RecordingCompleted", "ON_CLICK_START_ERROR url is : " + url + " screen is : " + screen);
                    FloatWindowManager.getInstance(RecordingCompletedActivity.this.getApplicationContext())
                            .showFloatViews(true);
                    break;
                case 2:
                    Log.i("RecordingCompleted", "ON_CLICK_START_AUTO_COMPLETE url is : " + url + " screen is : " + screen);
                    break;
                case 3:
                    Log.i("RecordingCompleted", "ON_CLICK_PAUSE url is : " + url + " screen is : " + screen);
                    // A pause counts as a user stop, type 0, in the interstitial log.
                    reportAdStopEvent(0);
                    break;
                case 4:
                    Log.i("RecordingCompleted", "ON_CLICK_RESUME url is : " + url + " screen is : " + screen);
                    break;
                case 5:
                    Log.i("RecordingCompleted", "ON_SEEK_POSITION url is : " + url + " screen is : " + screen);
                    break;
                case 6:
                    Log.i("RecordingCompleted", "ON_AUTO_COMPLETE url is : " + url + " screen is : " + screen);
                    reportAdStopEvent(1);
                    FloatWindowManager.getInstance(RecordingCompletedActivity.this.getApplicationContext())
                            .showFloatViews(true);
                    break;
                case 7:
                    Log.i("RecordingCompleted", "ON_ENTER_FULLSCREEN url is : " + url + " screen is : " + screen);
                    FloatWindowManager.getInstance(RecordingCompletedActivity.this.getApplicationContext())
                            .showFloatViews(false);
                    break;
                case 8:
                    Log.i("RecordingCompleted", "ON_QUIT_FULLSCREEN url is : " + url + " screen is : " + screen);
                    FloatWindowManager.getInstance(RecordingCompletedActivity.this.getApplicationContext())
                            .showFloatViews(true);
                    break;
                case 9:
                    Log.i("RecordingCompleted", "ON_ENTER_TINYSCREEN url is : " + url + " screen is : " + screen);
                    break;
                case 10:
                    Log.i("RecordingCompleted", "ON_QUIT_TINYSCREEN url is : " + url + " screen is : " + screen);
                    break;
                case 11:
                    Log.i("RecordingCompleted", "ON_TOUCH_SCREEN_SEEK_VOLUME url is : " + url + " screen is : " + screen);
                    break;
                case 12:
                    Log.i("RecordingCompleted", "ON_TOUCH_SCREEN_SEEK_POSITION url is : " + url + " screen is : " + screen);
                    break;
                case 101:
                    Log.i("RecordingCompleted", "ON_CLICK_START_THUMB url is : " + url + " screen is : " + screen);
                    break;
                case 102:
                    Log.i("RecordingCompleted", "ON_CLICK_BLANK url is : " + url + " screen is : " + screen);
                    break;
                // Unlisted codes are logged without the url or screen.
                default:
                    Log.i("RecordingCompleted", "unknow");
            }
        }
    }
}
