/*
 * Plays a recorded video passed in the intent and lists the other saved videos below the player,
 * where the user can switch, edit, share or delete them. A header view above the ListView holds
 * the current video's name, duration and size, the action buttons and a native ad container.
 * Switching goes through selectVideo, which moves the old current video back into videoList and
 * removes the new one. The player and header texts are then set up again. An EventBus subscription
 * reloads the list from the database, and deleting a video posts RefreshMainVideoPage. Non-pro
 * users get a MoPub native ad in the header, which is replaced by a fresh request whenever it is
 * clicked.
 */
package screen.recorder.modules.main;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubNativeAd;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.R;
import com.ixbenex.ads.utils.NativeAdUtils;
import screen.recorder.common.util.ProStatus;
import screen.recorder.dao.StorageUtils;
import screen.recorder.dao.database.DaoUtil;
import screen.recorder.dao.entity.Video;
import screen.recorder.modules.BaseActivity;
import screen.recorder.modules.event.RefreshMainVideoPage;
import screen.recorder.modules.event.RefreshPlayVideoPage;
import screen.recorder.modules.floatview.FloatWindowManager;
import screen.recorder.modules.player.PlayerEventListener;
import screen.recorder.modules.player.PlayerLauncher;
import screen.recorder.modules.player.SCCustomVideoPlayer;
import screen.recorder.modules.player.TimeFormatter;
import screen.recorder.sdk.edit.VideoEditActivity;
import screen.recorder.sdk.utils.ActivityNavigator;
import screen.recorder.sdk.utils.EditorUtils;
import screen.recorder.sdk.utils.dataInfo.ClipInfo;
import screen.recorder.sdk.utils.dataInfo.TimelineData;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.PermissionHelper;

public class VideoPlayActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static String TAG = "VideoPlayActivity";

    private ListView listView;
    private VideoListAdapter adapter;
    /**
     * Backs the adapter and is refilled in place rather than reassigned, so the adapter keeps the
     * same list object; currentVideo is removed from it after each refresh or selection.
     */
    private List<Video> videoList = new ArrayList<>();

    /**
     * The video loaded in the player, read from the "video" parcelable extra and replaced when the
     * user picks or deletes a video.
     */
    private Video currentVideo;
    private View headerView;
    private TextView nameView;
    private TextView durationView;
    private TextView sizeView;
    private SCCustomVideoPlayer videoPlayer;
    /**
     * The most recently created thumbnail, recycled in onDestroy.
     */
    private Bitmap thumbnail;

    // MoPub
    private ViewGroup adContainer;
    private View playAdLayout;
    private MoPubNative moPubNative;
    private NativeAd nativeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        Intent intent = getIntent();
        if (intent != null) {
            currentVideo = intent.getParcelableExtra("video");
        }
        // Leaving without a usable path prevents initViews and setUp from dereferencing a null
        // video or path.
        if (currentVideo == null || currentVideo.path == null || currentVideo.path.isEmpty()) {
            finish();
            return;
        }
        initViews();
        // This must follow initViews, because refreshVideoList returns early while the adapter is
        // still null.
        refreshVideoList(loadVideoList());
        registerBus();

        // The player orientation defaults to sensor-driven; a non-empty Video.type is parsed as an
        // orientation constant, and non-numeric text throws NumberFormatException here.
        int type = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        if (!TextUtils.isEmpty(currentVideo.type)) {
            type = Integer.parseInt(currentVideo.type);
        }
        videoPlayer = (SCCustomVideoPlayer) findViewById(R.id.jc_video);
        videoPlayer.setUp(currentVideo.path, SCCustomVideoPlayer.SCREEN_LAYOUT_NORMAL, type, currentVideo.name);
        // ThumbnailUtils.createVideoThumbnail returns null when it cannot decode the file, and the
        // image view then gets no bitmap.
        thumbnail = ThumbnailUtils.createVideoThumbnail(currentVideo.path,
                MediaStore.Images.Thumbnails.MINI_KIND);
        videoPlayer.thumbImageView.setImageBitmap(thumbnail);
        // load native ad
        loadAdIfAllowed();
    }

    /**
     * Renders only while both the header container and the loader exist. On click, the old ad and
     * loader are destroyed, the container is hidden and a new request is made.
     */
    private void showNativeAd(NativeAd ad) {
        if (adContainer != null && moPubNative != null) {
            View validView = ad.createAdView(VideoPlayActivity.this, null);
            ad.renderAdView(validView);
            ad.prepare(validView);
            ad.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                @Override
                public void onClick(View view) {
                    destroyAds();
                    adContainer.removeAllViews();
                    adContainer.setVisibility(View.GONE);

                    requestNativeAd();
                }

                @Override
                public void onImpression(View view) {
                }

                @Override
                public void setSwipe(boolean isSwipe) {
                }
            });
            // The container is made visible before animateAdIn, which skips the animation for a
            // container that is not visible.
            adContainer.setVisibility(View.VISIBLE);
            adContainer.removeAllViews();
            adContainer.addView(validView);
            animateAdIn();
        }
    }

    /**
     * Builds a one-clip timeline in the TimelineData singleton and opens the editor. The finally
     * block closes this screen in every case, including an empty path or an exception.
     */
    private void editVideo(String videoPath) {
        try {
            if (!TextUtils.isEmpty(videoPath)) {
                ArrayList<ClipInfo> clipInfoList = new ArrayList<>();
                ClipInfo clipInfo = new ClipInfo();
                clipInfo.setFilePath(videoPath);
                clipInfoList.add(clipInfo);
                TimelineData.instance().setVideoResolution(EditorUtils.getResolution(2));
                TimelineData.instance().setClipInfoData(clipInfoList);
                //set make ratio
                TimelineData.instance().setMakeRatio(2);
                ActivityNavigator.getInstance().startActivity(this, VideoEditActivity.class, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            finish();
        }
    }

    /**
     * A null argument reloads from the database; this is how the RefreshPlayVideoPage event calls
     * it. The current video is dropped because it is already in the player, and membership checks
     * use Video.equals.
     */
    private void refreshVideoList(List<Video> videoList) {
        if (adapter == null)
            return;
        if (videoList == null) {
            videoList = loadVideoList();
        }
        this.videoList.clear();
        this.videoList.addAll(videoList);
        if (this.videoList.contains(currentVideo)) {
            this.videoList.remove(currentVideo);
        }
        adapter.setVideos(this.videoList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Example: with current video A and list [B, C], selecting C gives the list [A, B], sorted by
     * date, and makes C current. The null check leaves the state unchanged.
     */
    private void selectVideo(Video video) {
        if (video == null)
            return;
        if (!videoList.contains(currentVideo)) {
            videoList.add(currentVideo);
        }
        if (videoList.contains(video)) {
            videoList.remove(video);
        }
        currentVideo = video;
        AppUtils.sortVideosByDate(videoList);
        adapter.setVideos(videoList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns a new list so callers can mutate it without touching the DAO's result.
     */
    private List<Video> loadVideoList() {
        List<Video> videoList = new ArrayList<>();
        videoList.clear();
        videoList.addAll(DaoUtil.getVideoList(getApplicationContext()));
        return videoList;
    }

    protected void initViews() {
        headerView = getLayoutInflater().inflate(R.layout.header_list, null);
        nameView = (TextView) headerView.findViewById(R.id.vp_video_name);
        durationView = (TextView) headerView.findViewById(R.id.vp_video_duration);
        sizeView = (TextView) headerView.findViewById(R.id.vp_video_size);
        nameView.setText(currentVideo.name);
        durationView.setText(TimeFormatter.formatDuration(currentVideo.duration));
        sizeView.setText(getString(R.string.video_size) + StorageUtils.formatSize(currentVideo.size));
        listView = (ListView) findViewById(R.id.vp_list);
        adapter = new VideoListAdapter(this);
        // The header is added with isSelectable false before setAdapter, and it occupies list
        // position 0, which is why onItemClick subtracts one.
        adapter.setMode(1);
        adapter.setVideos(videoList);
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        adapter.notifyDataSetChanged();
        headerView.findViewById(R.id.iv_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editVideo(currentVideo.path);
            }
        });

        headerView.findViewById(R.id.vp_video_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.shareVideo(getApplicationContext(), "", currentVideo.path);
            }
        });

        headerView.findViewById(R.id.vp_video_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        // Registers a static player callback that onDestroy clears, so the launcher does not keep
        // this activity after it is gone.
        PlayerLauncher.setJcUserAction(new VideoPlayerCallback());

        playAdLayout = headerView.findViewById(R.id.play_ad_layout);
        adContainer = (ViewGroup) headerView.findViewById(R.id.native_ad_container);
    }

    private void showDeleteDialog() {
        //first, check permission
        if (!PermissionHelper.hasPermissions(getApplicationContext(), PermissionHelper.STORAGE_PERMISSIONS)) {
            me.drakeet.support.toast.ToastCompat.makeText(this, getString(R.string.permission_prompt_explain_sd_edit),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        View deleteConfirmView = View.inflate(getApplicationContext(), R.layout.delete_confirm_dialog, null);
        if (deleteConfirmView == null) {
            return;
        }
        final Dialog dialog = AppUtils.showCenteredDialog(this, deleteConfirmView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        deleteConfirmView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        deleteConfirmView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The database record is deleted first and the file second. The list is then
                    // reloaded, so the deleted video is no longer in it.
                    AppUtils.deleteVideo(getApplicationContext(), currentVideo);
                    StorageUtils.deleteFilePath(currentVideo.path);
                    videoList.clear();
                    videoList.addAll(loadVideoList());
                    // play first item
                    if (videoList.size() > 0) {
                        // The first remaining video becomes current; selectVideo then removes it
                        // from the list, and the player and header are set up for it. When none
                        // remain, the screen closes.
                        currentVideo = videoList.get(0);
                        selectVideo(currentVideo);

                        int type = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                        if (!TextUtils.isEmpty(currentVideo.type)) {
                            type = Integer.parseInt(currentVideo.type);
                        }
                        videoPlayer.setUp(currentVideo.path, SCCustomVideoPlayer.SCREEN_LAYOUT_NORMAL, type, currentVideo.name);
                        thumbnail = ThumbnailUtils.createVideoThumbnail(currentVideo.path,
                                MediaStore.Images.Thumbnails.MINI_KIND);
                        videoPlayer.thumbImageView.setImageBitmap(thumbnail);
                        nameView.setText(currentVideo.name);
                        durationView.setText(TimeFormatter.formatDuration(currentVideo.duration));
                        sizeView.setText(getString(R.string.video_size) + StorageUtils.formatSize(currentVideo.size));
                    } else {
                        finish();
                    }

                    // Tells the main screen to refresh its list. Any exception above is only
                    // printed, and the dialog is dismissed either way.
                    EventBus.getDefault().post(new RefreshMainVideoPage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * player callback
     */
    class VideoPlayerCallback implements PlayerEventListener {
        /**
         * Logs each player event code by name. Only auto-complete and leaving fullscreen show the
         * floating windows again, and entering fullscreen hides them.
         */
        @Override
        public void onPlayerEvent(int eventType, String url, int screen, Object... objects) {
            switch (eventType) {

                case 0:
                    Log.i(TAG, "ON_CLICK_START_ICON url is : " + url + " screen is : " + screen);
                    break;
                case 1:
                    Log.i(TAG, "ON_CLICK_START_ERROR url is : " + url + " screen is : " + screen);
                    break;
                case 2:
                    Log.i(TAG, "ON_CLICK_START_AUTO_COMPLETE url is : " + url + " screen is : " + screen);
                    break;
                case 3:
                    Log.i(TAG, "ON_CLICK_PAUSE url is : " + url + " screen is : " + screen);
                    break;
                case 4:
                    Log.i(TAG, "ON_CLICK_RESUME url is : " + url + " screen is : " + screen);
                    break;
                case 101:
                    Log.i(TAG, "ON_CLICK_START_THUMB url is : " + url + " screen is : " + screen);
                    break;
                case 102:
                    Log.i(TAG, "ON_CLICK_BLANK url is : " + url + " screen is : " + screen);
                    break;
                case 5:
                    Log.i(TAG, "ON_SEEK_POSITION url is : " + url + " screen is : " + screen);
                    break;
                case 6:
                    Log.i(TAG, "ON_AUTO_COMPLETE url is : " + url + " screen is : " + screen);
                    FloatWindowManager.getInstance(getApplicationContext()).showFloatViews(true);
                    break;
                case 7:
                    Log.i(TAG, "ON_ENTER_FULLSCREEN url is : " + url + " screen is : " + screen);
                    FloatWindowManager.getInstance(getApplicationContext()).showFloatViews(false);
                    break;
                case 8:
                    Log.i(TAG, "ON_QUIT_FULLSCREEN url is : " + url + " screen is : " + screen);
                    FloatWindowManager.getInstance(getApplicationContext()).showFloatViews(true);
                    break;
                case 9:
                    Log.i(TAG, "ON_ENTER_TINYSCREEN url is : " + url + " screen is : " + screen);
                    break;
                case 10:
                    Log.i(TAG, "ON_QUIT_TINYSCREEN url is : " + url + " screen is : " + screen);
                    break;
                case 11:
                    Log.i(TAG, "ON_TOUCH_SCREEN_SEEK_VOLUME url is : " + url + " screen is : " + screen);
                    break;
                case 12:
                    Log.i(TAG, "ON_TOUCH_SCREEN_SEEK_POSITION url is : " + url + " screen is : " + screen);
                    break;
                default:
                    Log.i(TAG, "unknow");
                    break;
            }
        }
    }

    /**
     * register EventBus
     */
    private void registerBus() {
        EventBus.getDefault().register(this);
    }

    /**
     * unregister EventBus
     */
    private void unregisterBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers on the main thread, so the adapter can be updated directly; passing null
     * makes refreshVideoList reload from the database.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RefreshPlayVideoPage(RefreshPlayVideoPage event) {
        Log.d(TAG, "event bus  RefreshPlayVideoPage()");
        refreshVideoList(null);
    }

    @Override
    public void onBackPressed() {
        // When PlayerLauncher reports that it handled the back press, the activity stays open.
        if (PlayerLauncher.consumeBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Releases the ad objects, the EventBus registration, the thumbnail bitmap, the static
        // player callback and all players.
        super.onDestroy();
        destroyAds();
        unregisterBus();
        if (thumbnail != null) {
            thumbnail.recycle();
        }
        PlayerLauncher.setJcUserAction(null);
        PlayerLauncher.releaseAll();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header, so adapter index = position - 1; for example, position 3 maps
        // to adapter item 2.
        if (position < 1)
            return;
        Video video = (Video) adapter.getItem(position - 1);
        if (video == null)
            return;

        // After selectVideo, currentVideo is the clicked video, so the setUp call below uses it.
        selectVideo(video);

        int type = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        if (!TextUtils.isEmpty(video.type)) {
            type = Integer.parseInt(video.type);
        }

        videoPlayer.setUp(currentVideo.path, SCCustomVideoPlayer.SCREEN_LAYOUT_NORMAL, type, currentVideo.name);
        thumbnail = ThumbnailUtils.createVideoThumbnail(currentVideo.path,
                MediaStore.Images.Thumbnails.MINI_KIND);
        videoPlayer.thumbImageView.setImageBitmap(thumbnail);

        nameView.setText(currentVideo.name);
        durationView.setText(TimeFormatter.formatDuration(currentVideo.duration));
        sizeView.setText(getString(R.string.video_size) + StorageUtils.formatSize(currentVideo.size));
    }

    private void loadAdIfAllowed() {
        // Pro users never request an ad, so the container keeps its layout state.
        if (ProStatus.isPro(VideoPlayActivity.this)) {
            return;
        }
        requestNativeAd();
    }

    private void requestNativeAd() {
        final String UNIT_ID = "YOUR_MOPUB_AD_UNIT_ID";
        // Builds a native ad request for this activity with clickable title and description. The
        // NativeAdUtils filters adjust the builder before the render layout, whose view ids map
        // the icon, title, description, action and choice views.
        MoPubNativeAd.Builder builder = new MoPubNativeAd.Builder()
                .withActivity(VideoPlayActivity.this)
                .withAdId(UNIT_ID)
                .descClickable(true)
                .titleClickable(true);
        NativeAdUtils.filterChannelDemand(VideoPlayActivity.this, builder, UNIT_ID);
        NativeAdUtils.filterClickable(builder, UNIT_ID);
        builder.nativeRender(R.layout.video_play_native_ad,
                0,
                R.id.icon_image,
                R.id.ad_title,
                R.id.ad_desc,
                R.id.ad_click_action,
                R.id.ad_choice)
                .networkListener(new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(NativeAd nativeAd) {
                // Stored so destroyAds can release it when the ad is clicked or the activity is
                // destroyed.
                VideoPlayActivity.this.nativeAd = nativeAd;
                showNativeAd(nativeAd);
            }

            @Override
            public void onNativeFail(NativeErrorCode nativeErrorCode) {

            }
        });

        // Building or sending the request is wrapped so an exception is printed instead of failing
        // onCreate or the click handler.
        try {
            moPubNative = builder.build();
            RequestParameters requestParameters = new RequestParameters.Builder().build();
            moPubNative.makeRequest(requestParameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both objects are destroyed but the fields are not cleared, so a later requestNativeAd simply
     * overwrites them.
     */
    private void destroyAds() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        if (moPubNative != null) {
            moPubNative.destroy();
        }
    }

    private void animateAdIn() {
        if (adContainer == null || adContainer.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation enter = AnimationUtils.loadAnimation(VideoPlayActivity.this, R.anim.ads_enter_right);
        // Clearing any running animation first restarts the slide-in from the beginning for each
        // newly shown ad.
        adContainer.clearAnimation();
        adContainer.startAnimation(enter);
    }
}
