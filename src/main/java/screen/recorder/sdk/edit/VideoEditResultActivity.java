/*
 * Shows the result page after a video edit: the preview, name, size and duration of the `Video`
 * passed in the intent, plus buttons to play it, keep editing, or share it. `loadData` reads the
 * video, fills the views and registers `PlayerEventHandler`, which can show a full-screen ad when
 * playback is paused or ends. Leaving the page goes through `handleBack`, which may show a loading
 * ad first; that ad's close callback then opens the media selector and finishes this page.
 * `AdLoadHelper` routes ad callbacks back through `getAdListener`. `onDestroy` unregisters the
 * player handler and destroys every ad and click listener.
 */
package screen.recorder.sdk.edit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixbenex.ads.AdConfig;
import com.ixbenex.ads.AdListener;
import com.ixbenex.ads.AdLoadHelper;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.nativeads.NativeAd;

import java.util.ArrayList;

import screen.recorder.R;
import screen.recorder.common.util.EventLogger;
import screen.recorder.common.util.ProStatus;
import screen.recorder.dao.StorageUtils;
import screen.recorder.dao.entity.Video;
import screen.recorder.modules.player.PlayerEventListener;
import screen.recorder.modules.player.PlayerLauncher;
import screen.recorder.modules.player.PlayerManager;
import screen.recorder.modules.player.TimeFormatter;
import screen.recorder.modules.player.VideoPlayerActivity;
import screen.recorder.sdk.base.BaseActivity;
import screen.recorder.sdk.selectmedia.SelectMediaActivity;
import screen.recorder.sdk.utils.ActivityNavigator;
import screen.recorder.sdk.utils.EditorUtils;
import screen.recorder.sdk.utils.dataInfo.ClipInfo;
import screen.recorder.sdk.utils.dataInfo.TimelineData;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.LocalAdConfig;

/**
 *
 * video edit result page
 * Main function:
 * show an video preview、
 *  show video name、
 * show share to other platform
 */
public class VideoEditResultActivity extends BaseActivity implements AdLoadHelper.EntityAdListener {
  /**
   * Refers to the same config as `ENUM_SCREEN_FULL_VIDEO_EDIT_RESULT_PLAY_VIDEO`; only `onDestroy`
   * uses this alias.
   */
  private static final AdConfig.AdItemConfig PLAY_VIDEO_AD_CONFIG = LocalAdConfig.ENUM_SCREEN_FULL_VIDEO_EDIT_RESULT_PLAY_VIDEO;
  private ImageView backButton;
  private ImageView previewImage;
  private View videoItemContainer;
  private TextView timeView;
  private TextView titleView;
  private TextView sizeView;
  private TextView continueEditView;
  private TextView moreView;
  private TextView facebookView;
  private TextView twitterView;
  private TextView messengerView;
  private TextView youtubeView;
  private ViewGroup nativeAdContainer;
  private Video video;

  /**
   * Set as a side effect of `isPlayVideoAdReady`, and cleared when the ad closes or the page is
   * destroyed.
   */
  private MoPubInterstitial playVideoAd;
  private PlayVideoAdListener playVideoAdListener = new PlayVideoAdListener();

  private NativeAd nativeAd;
  private NativeAdListener nativeAdListener = new NativeAdListener();
  private MoPubInterstitial loadingAd;
  private LoadingAdListener loadingAdListener = new LoadingAdListener();
  /**
   * Makes the play-video ad request at most once per page, on the first play click by a non-Pro
   * user.
   */
  private boolean adRequested = false;
  /**
   * Set at the start of `onDestroy` so that late ad callbacks do not render into a page that is
   * going away.
   */
  private boolean destroyed;

  // type 0: user paused the video, type 1: playback completed
  private void reportAdShowStop(int type) {
    if (ProStatus.isPro(this)) {
      return;
    }
    if (isPlayVideoAdReady()) {
      boolean adShowSuccess = showPlayVideoAd();
      if (adShowSuccess && type == 1) {
        EventLogger.logEvent(getApplicationContext(), "edit_result_ad_show_auto_stop_video");
      } else if (adShowSuccess && type == 0) {
        EventLogger.logEvent(getApplicationContext(), "edit_result_ad_show_click_stop_video");
      }
    }
  }

  /**
   * Registered globally through `PlayerLauncher.setJcUserAction` in `loadData` and cleared in
   * `onDestroy`. Most codes are only logged.
   */
  class PlayerEventHandler implements PlayerEventListener {

    @Override
    public void onPlayerEvent(final int eventCode, String eventMsg, int extraInfo, Object... objects) {
      String method;
      switch (eventCode) {
        case 101:
          method = "ON_CLICK_START_THUMB";
          Log.i("VideoEditResultActivity", method);
          break;
        case 102:
          method = "ON_CLICK_BLANK";
          Log.i("VideoEditResultActivity", method);
          break;
        case 0:
          method = "ON_CLICK_START_ICON";
          Log.i("VideoEditResultActivity", method);
          break;
        case 1:
          method = "ON_CLICK_START_ERROR";
          Log.i("VideoEditResultActivity", method);
          break;
        case 2:
          method = "ON_CLICK_START_AUTO_COMPLETE";
          Log.i("VideoEditResultActivity", method);
          break;
        case 3:
          method = "ON_CLICK_PAUSE";
          Log.i("VideoEditResultActivity", method);

          // A user pause may interrupt playback with the play-video ad.
          reportAdShowStop(0);
          break;
        case 4:
          method = "ON_CLICK_RESUME";
          Log.i("VideoEditResultActivity", method);
          break;
        case 5:
          method = "ON_SEEK_POSITION";
          Log.i("VideoEditResultActivity", method);
          break;
        case 6:
          method = "ON_AUTO_COMPLETE";
          Log.i("VideoEditResultActivity", method);
          // Reaching the end of playback may also show the play-video ad, logged as type 1.
          reportAdShowStop(1);
          break;
        case 7:
          method = "ON_ENTER_FULLSCREEN";
          Log.i("VideoEditResultActivity", method);
          break;
        case 8:
          method = "ON_QUIT_FULLSCREEN";
          Log.i("VideoEditResultActivity", method);
          break;
        case 9:
          method = "ON_ENTER_TINYSCREEN";
          Log.i("VideoEditResultActivity", method);
          break;
        case 10:
          method = "ON_QUIT_TINYSCREEN";
          Log.i("VideoEditResultActivity", method);
          break;
        case 11:
          method = "ON_TOUCH_SCREEN_SEEK_VOLUME";
          Log.i("VideoEditResultActivity", method);
          break;
        case 12:
          method = "ON_TOUCH_SCREEN_SEEK_POSITION";
          Log.i("VideoEditResultActivity", method);
          break;
        default:
          method = "unknow";
          Log.i("VideoEditResultActivity", method);
          break;
      }
    }
  }

  /**
   * Attached to each rendered native ad. All callbacks are empty, so impressions and clicks are
   * not handled here.
   */
  private NativeAd.MoPubNativeEventListener nativeEventListener = new NativeAd.MoPubNativeEventListener() {
    @Override
    public void onImpression(View view) {

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void setSwipe(boolean b) {

    }
  };

  private class NativeAdListener extends AdListener {
    @Override
    public void onAdLoaded() {
      super.onAdLoaded();
      // The load callback fetches and renders the ad only while none is held, so a second load
      // does not replace an ad already on screen.
      if (nativeAd == null) {
        loadNativeAd();
      }
    }

    @Override
    public void onAdFailedToLoad(int adErrorCode) {
      super.onAdFailedToLoad(adErrorCode);
    }

    @Override
    public void onAdContentLoaded() {
      super.onAdContentLoaded();
    }
  }

  private boolean renderNativeAd(NativeAd nativeAd) {
    // The ad is dropped when the container is missing or the page is finishing or destroyed.
    if (nativeAdContainer == null || nativeAd == null || isFinishedOrDestroyed()) {
      return false;
    }
    if (nativeAdContainer.getVisibility() != View.VISIBLE) {
      nativeAdContainer.setVisibility(View.VISIBLE);
    }
    // The ad view is built, filled, and then prepared for tracking in that order before it goes
    // into the container.
    View adView = nativeAd.createAdView(VideoEditResultActivity.this, null);
    nativeAd.renderAdView(adView);
    nativeAd.prepare(adView);
    nativeAd.setMoPubNativeEventListener(nativeEventListener);
    // Clearing the container first leaves exactly one ad view in it.
    nativeAdContainer.removeAllViews();
    nativeAdContainer.addView(adView);
    return true;
  }
  private void bindBackButton(){
    backButton = (ImageView) findViewById(R.id.iv_back);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EventLogger.logEvent(getApplicationContext(), "video_edit_result_page_click_back");
        handleBack();
      }
    });
  }

  /**
   * Closing the loading ad finishes the back navigation that `handleBack` put off while the ad was
   * shown.
   */
  private class LoadingAdListener extends AdListener {
    @Override
    public void onAdLoaded() {
      super.onAdLoaded();

    }

    @Override
    public void onAdFailedToLoad(int adErrorCode) {
      super.onAdFailedToLoad(adErrorCode);
    }

    @Override
    public void onAdClicked() {
      super.onAdClicked();
    }

    @Override
    public void onAdClosed() {
      super.onAdClosed();
      openMediaSelector();
      ActivityNavigator.getInstance().finishCurrentActivity();
    }

    @Override
    public void onAdImpression() {
      super.onAdImpression();
    }
  }

  private class PlayVideoAdListener extends AdListener {
    @Override
    public void onAdLoaded() {
      super.onAdLoaded();
    }

    @Override
    public void onAdFailedToLoad(int adErrorCode) {
      super.onAdFailedToLoad(adErrorCode);
    }

    @Override
    public void onAdClicked() {
      super.onAdClicked();
    }

    @Override
    public void onAdClosed() {
      super.onAdClosed();
      // A closed interstitial is destroyed and the field is cleared, so the next
      // `isPlayVideoAdReady` call takes a fresh ad from `AdLoadHelper`.
      if (playVideoAd != null) {
        playVideoAd.destroy();
        playVideoAd = null;
      }
    }

    @Override
    public void onAdImpression() {
      super.onAdImpression();
    }
  }

  private void openEditor(String path) {
    // The timeline is stored in the shared `TimelineData` singleton before `VideoEditActivity`
    // starts, so the editor reads a single clip built from this video's path.
    try {
      if (!TextUtils.isEmpty(path)) {
        ArrayList<ClipInfo> clips = new ArrayList<>();
        ClipInfo info = new ClipInfo();
        info.setFilePath(path);
        clips.add(info);
        TimelineData.instance().setVideoResolution(EditorUtils.getResolution(2));
        TimelineData.instance().setClipInfoData(clips);
        TimelineData.instance().setMakeRatio(2);
        ActivityNavigator.getInstance().startActivity(this,
            VideoEditActivity.class,
            null);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // This page is finished in every case, even when the path is empty or starting the editor
      // throws.
      ActivityNavigator.getInstance().finishCurrentActivity();
    }
  }

  private void openMediaSelector() {
    // Opens `SelectMediaActivity` with the two integer extras it expects. It is used by each exit
    // path of `handleBack`.
    Bundle bundle = new Bundle();
    bundle.putInt("visitMethod", 1001);
    bundle.putInt("limitMediaCount", -1);
    ActivityNavigator.getInstance().startActivity(VideoEditResultActivity.this,
        SelectMediaActivity.class,
        bundle);
  }

  private boolean isFinishedOrDestroyed() {
    return destroyed || isFinishing();
  }

  private void loadPlayVideoAd() {
    if (!adRequested) {
      // Pro users return before the flag is set, so a later click checks Pro status again.
      if (ProStatus.isPro(this)) {
        return;
      }
      adRequested = true;
      AdLoadHelper.loadCacheAd(LocalAdConfig.ENUM_SCREEN_FULL_VIDEO_EDIT_RESULT_PLAY_VIDEO);
      EventLogger.logEvent(getApplicationContext(), "edit_result_click_play_load_ad");
    }
  }

  private boolean isPlayVideoAdReady() {
    // Casts whatever `AdLoadHelper` has cached for this config to an interstitial and stores it in
    // `playVideoAd` as a side effect. Returns false when no ad is cached.
    Object ad = AdLoadHelper.getAd(LocalAdConfig.ENUM_SCREEN_FULL_VIDEO_EDIT_RESULT_PLAY_VIDEO, this);
    if (ad != null) {
      playVideoAd = (MoPubInterstitial) ad;
      return playVideoAd.isReady();
    }
    return false;
  }

  private boolean showPlayVideoAd() {
    // When no ad is held, it calls `isPlayVideoAdReady` to fetch one and shows it only if that
    // reports it is ready.
    if (playVideoAd != null || (isPlayVideoAdReady() && playVideoAd != null)) {
      return playVideoAd.show();
    }
    return false;
  }

  /**
   * Pro users go straight to the media selector. Non-Pro users see the loading ad when it is
   * ready, and `LoadingAdListener.onAdClosed` then navigates; otherwise they navigate right away.
   */
  private void handleBack() {
    if (ProStatus.isPro(this)) {
      openMediaSelector();
      ActivityNavigator.getInstance().finishCurrentActivity();
    } else {
      if (isLoadingAdReady()) {
        showLoadingAd();
      } else {
        openMediaSelector();
        ActivityNavigator.getInstance().finishCurrentActivity();
      }
    }
  }

  private boolean isLoadingAdReady() {
    // Follows the same pattern as `isPlayVideoAdReady`, but for the loading-ad config, and stores
    // the ad in `loadingAd`.
    Object ad = AdLoadHelper.getAd(LocalAdConfig.ENUM_SCREEN_FULL_VIDEO_EDIT_LOADING, this);
    if (ad != null) {
      loadingAd = (MoPubInterstitial) ad;
      return loadingAd.isReady();
    }
    return false;
  }

  private boolean showLoadingAd() {
    if (loadingAd != null || (isLoadingAdReady() && loadingAd != null)) {
      return loadingAd.show();
    }
    return false;
  }

  /**
   * Called from `loadData` and again from `NativeAdListener.onAdLoaded`, so an ad that arrives
   * after the page opens is still shown.
   */
  private void loadNativeAd() {
    if (ProStatus.isPro(getApplicationContext())) {
      return;
    }
    // Renders only an ad that is already cached. If none is cached yet, the load callback triggers
    // this method again later.
    Object ad = AdLoadHelper.getAd(LocalAdConfig.ENUM_SCREEN_VIDEO_EDIT_RESULT_NATIVE, this);
    if (ad != null) {
      nativeAd = (NativeAd) ad;
      if(renderNativeAd(nativeAd)) {}
    }
  }

  @Override
  protected void onPreLoad() {

  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_video_edit_result_layout;
  }

  @Override
  protected void initViews() {
    // Most clickable views use the activity itself as their listener, so clicks arrive in
    // `onClick` and are switched on the view id.
    bindBackButton();
    previewImage = (ImageView) findViewById(R.id.iv_preview);
    videoItemContainer = findViewById(R.id.video_item_container);
    videoItemContainer.setOnClickListener(this);
    timeView = (TextView) findViewById(R.id.tv_time);
    titleView = (TextView) findViewById(R.id.tv_title);
    sizeView = (TextView) findViewById(R.id.tv_size);
    continueEditView = (TextView) findViewById(R.id.tv_continue_edit);
    continueEditView.setOnClickListener(this);
    moreView = (TextView) findViewById(R.id.tv_more);
    moreView.setOnClickListener(this);
    facebookView = (TextView) findViewById(R.id.tv_facebook);
    facebookView.setOnClickListener(this);
    twitterView = (TextView) findViewById(R.id.tv_twitter);
    twitterView.setOnClickListener(this);
    messengerView = (TextView) findViewById(R.id.tv_messenger);
    messengerView.setOnClickListener(this);
    youtubeView = (TextView) findViewById(R.id.tv_youtube);
    youtubeView.setOnClickListener(this);
    nativeAdContainer = (ViewGroup) findViewById(R.id.native_ad_container);
    EventLogger.logEvent(getApplicationContext(), "show_video_edit_result_page");
  }

  @Override
  protected void loadData() {
    // The page needs a `Video` under the "video" extra; without one it finishes right away.
    Intent intent = getIntent();
    if (intent != null) {
      video = (Video) intent.getParcelableExtra("video");
    }
    if (video == null) {
      ActivityNavigator.getInstance().finishCurrentActivity();
      return;
    }
    try {
      // Glide first shows a thumbnail at 20% of full size, then replaces it with the full frame.
      Glide.with(this).load(video.path)
          .thumbnail(0.2f).into(previewImage);
      sizeView.setText(getString(R.string.video_size) + StorageUtils.formatSize(video.size));
      timeView.setText(TimeFormatter.formatDuration(video.duration));
      String title = "";
      if (video.name != null && !video.name.isEmpty()) {
        // `replace` removes every ".mp4" in the name, so "clip.mp4" becomes "clip". A null or
        // empty name gives an empty title.
        title = video.name.replace(".mp4", "");
      }
      titleView.setText(title);
      // Inside the try block, so an exception thrown above skips registering the player handler;
      // the native ad is still loaded below.
      PlayerLauncher.setJcUserAction(new PlayerEventHandler());
    } catch (Exception e) {
      e.printStackTrace();
    }
    loadNativeAd();
  }

  @Override
  protected void onPostLoad() {

  }

  @Override
  public AdListener getAdListener(AdConfig.AdItemConfig adItemConfig) {
    // Configs are matched by reference. A config not listed here gets null.
    if (adItemConfig == LocalAdConfig.ENUM_SCREEN_FULL_VIDEO_EDIT_RESULT_PLAY_VIDEO) {
      return playVideoAdListener;
    }
    if (adItemConfig == LocalAdConfig.ENUM_SCREEN_VIDEO_EDIT_RESULT_NATIVE) {
      return nativeAdListener;
    }
    if (adItemConfig == LocalAdConfig.ENUM_SCREEN_FULL_VIDEO_EDIT_LOADING) {
      return loadingAdListener;
    }
    return null;
  }

  @Override
  public void onBackPressed() {
    // While a player is active, back is passed to `PlayerLauncher`, so the page is not left during
    // playback.
    if (PlayerManager.getCurrentPlayer() != null) {
      PlayerLauncher.backPress();
    } else {
      EventLogger.logEvent(getApplicationContext(), "video_edit_result_page_click_back");
      handleBack();
    }
  }

  @Override
  public void onClick(View v) {
    int vId = v.getId();
    switch (vId) {
      case R.id.video_item_container:
        EventLogger.logEvent(getApplicationContext(), "video_edit_result_page_click_play");
        // The ad request starts while the player opens, so the ad may be cached by the time
        // playback is paused or ends.
        loadPlayVideoAd();
        int orientation;
        // `video.type` holds the orientation as a number string, and 4 is used when it is empty. A
        // non-numeric value makes `parseInt` throw `NumberFormatException`, which this method does
        // not catch.
        if (!TextUtils.isEmpty(video.type)) {
          orientation = Integer.parseInt(video.type);
        } else {
          orientation = 4;
        }
        PlayerLauncher.startFullscreen(VideoEditResultActivity.this,
            VideoPlayerActivity.class,
            video.path,
            orientation,
            video.name);
        break;
      case R.id.tv_continue_edit:
        EventLogger.logEvent(getApplicationContext(), "video_edit_result_page_click_continue");
        openEditor(video.path);
        break;
      case R.id.tv_more:
        EventLogger.logEvent(getApplicationContext(), "ver_click_more_share");
        AppUtils.shareVideo(getApplicationContext(),
            "",
            video.path);
        break;
      case R.id.tv_facebook:
        EventLogger.logEvent(getApplicationContext(), "ver_click_share_by_fb");
        // When the target app is not installed, the click falls back to the generic share in
        // `tv_more`, which also logs the more-share event.
        if (AppUtils.isPackageInstalled(getApplication(), "com.facebook.katana")) {
          AppUtils.shareVideoToApp(getApplicationContext(),
              "",
              video.path,
              "com.facebook.katana");
        } else {
          moreView.performClick();
        }
        break;
      case R.id.tv_twitter:
        EventLogger.logEvent(getApplicationContext(), "ver_click_share_by_tw");
        if (AppUtils.isPackageInstalled(getApplication(), "com.twitter.android")) {
          AppUtils.shareVideoToApp(getApplicationContext(),
              "",
              video.path,
              "com.twitter.android");
        } else {
          moreView.performClick();
        }
        break;
      case R.id.tv_messenger:
        EventLogger.logEvent(getApplicationContext(), "ver_click_share_by_ms");
        if (AppUtils.isPackageInstalled(getApplication(), "com.facebook.orca")) {
          AppUtils.shareVideoToApp(getApplicationContext(),
              "",
              video.path,
              "com.facebook.orca");
        } else {
          moreView.performClick();
        }
        break;
      case R.id.tv_youtube:
        EventLogger.logEvent(getApplicationContext(), "ver_click_share_by_yt");
        if (AppUtils.isPackageInstalled(getApplication(), "com.google.android.youtube")) {
          AppUtils.shareVideoToApp(getApplicationContext(),
              "",
              video.path,
              "com.google.android.youtube");
        } else {
          moreView.performClick();
        }
        break;
    }
  }

  @Override
  protected void onDestroy() {
    // Set before anything else, so ad callbacks that run during teardown see the page as
    // destroyed.
    destroyed = true;
    PlayerLauncher.setJcUserAction(null);
    // Unregisters the global player handler and releases all players, so player events no longer
    // reach this page.
    PlayerLauncher.releaseAllPlayers();
    super.onDestroy();
    // Each ad is removed from `AdLoadHelper`'s cache by config, and this page's own copy is
    // destroyed and cleared as well.
    AdLoadHelper.destroyAd(PLAY_VIDEO_AD_CONFIG);
    if (playVideoAd != null) {
      playVideoAd.destroy();
      playVideoAd = null;
    }
    AdLoadHelper.destroyAd(LocalAdConfig.ENUM_SCREEN_FULL_VIDEO_EDIT_LOADING);
    if (loadingAd != null) {
      loadingAd.destroy();
      loadingAd = null;
    }
    if (nativeAd != null) {
      nativeAd.destroy();
      nativeAd = null;
    }
    AdLoadHelper.destroyAd(LocalAdConfig.ENUM_SCREEN_VIDEO_EDIT_RESULT_NATIVE);

    // Click listeners are detached from every bound view to drop their references to this
    // activity.
    if(backButton != null){
      backButton.setOnClickListener(null);
    }
    if(videoItemContainer != null){
      videoItemContainer.setOnClickListener(null);
    }
    if(continueEditView != null){
      continueEditView.setOnClickListener(null);
    }
    if(moreView != null){
      moreView.setOnClickListener(null);
    }
    if(facebookView != null){
      facebookView.setOnClickListener(null);
    }
    if(twitterView != null){
      twitterView.setOnClickListener(null);
    }
    if(messengerView != null){
      messengerView.setOnClickListener(null);
    }
    if(youtubeView != null){
      youtubeView.setOnClickListener(null);
    }
  }
}
