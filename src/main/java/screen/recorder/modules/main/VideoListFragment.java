/*
 * Shows the recorded videos loaded from the database and inserts a native-ad placeholder at index
 * 1 when NativeAdManager holds an ad. It also adds a tutorial footer row, a promotional banner
 * shown in day bands, and a rate dialog shown in day bands. onCreate registers for the ad refresh
 * broadcast and may request an ad. initView wires up the views and loads the list on the video
 * page. refreshVideoList reads the videos on a background task, then updateVideos replaces the
 * list and refreshAd adds the placeholder. onDestroy cancels loading, unregisters the receiver and
 * releases the shared ad manager.
 */
package screen.recorder.modules.main;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mopub.nativeads.NativeAd;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import screen.recorder.common.util.EventLogger;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.common.util.ProStatus;
import screen.recorder.dao.database.DaoUtil;
import screen.recorder.dao.entity.Video;
import screen.recorder.modules.BaseFragment;
import screen.recorder.modules.event.RequestSDPermission;
import screen.recorder.modules.settings.RateUsHelper;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.PermissionHelper;
import screen.recorder.utils.asynctask.AsyncTaskEx;
import screen.recorder.utils.asynctask.AsyncTaskManager;
import screen.recorder.utils.recommend.RecommendAppInfo;

public class VideoListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Holds the real videos plus, when an ad is present, one "ad" placeholder at index 1;
     * onDestroy sets it to null.
     */
    private ArrayList<Video> videos = new ArrayList<Video>();//视频列表
    private LinearLayout blankTipLayout;
    private ListView videoListView;

    private VideoListAdapter videoAdapter;
    private RelativeLayout freeMusicLayout;
    private MainFragment.CurrentPage currentPage;
    /**
     * Must be set through setShowAdOnLoad before initView runs, which is where it is read.
     */
    private boolean showAdOnLoad = false;
    /**
     * Assigned only in checkAdConfig, from DaoUtil.isVideoTableEmpty; updateVideos triggers a new
     * ad check only while it is true.
     */
    private boolean hasVideoRecords = false;
    private TextView blankTipText;
    private TextView turnOnText;
    /**
     * Created on the first refreshVideoList and reused, so onDestroy can cancel every pending load
     * through it.
     */
    private AsyncTaskManager loadTask = null;

    /**
     * The page goes into the arguments so it survives recreation, and onCreate reads it back;
     * title and icon id are set directly on the fragment.
     */
    public static VideoListFragment newInstance(MainFragment.CurrentPage currentPage, String title, int iconId, RecommendAppInfo recommendAppInfo) {

        VideoListFragment videoListFragment = new VideoListFragment();
        videoListFragment.setTitle(title);
        videoListFragment.setPosition(iconId);

        Bundle bundle = new Bundle();
        bundle.putSerializable("current_page", currentPage);
        bundle.putParcelable("recommend_info_menu", recommendAppInfo);
        videoListFragment.setArguments(bundle);

        return videoListFragment;
    }

    /**
     * With no row view, the splash opens without a shared element; otherwise the row's ad_image
     * becomes the shared element for the transition.
     */
    private void showAdSplash(View v) {
        if (v == null) {
            AdSplashActivity.startWithSharedElement(getActivity(), null);
        } else {
            View imageView = v.findViewById(R.id.ad_image);
            AdSplashActivity.startWithSharedElement(getActivity(), imageView);
        }
    }

    /**
     * Does nothing until both currentPage and videoAdapter exist, and ignores a null list. An ad
     * check runs only when the list is non-empty, the manager is IDLE and hasVideoRecords is true.
     * Any exception is printed and swallowed.
     */
    private void updateVideos(List<Video> list) {
        try {
            if (currentPage != null && videoAdapter != null) {
                if (list == null) {
                    return;
                }

                if (list != null && !list.isEmpty() &&
                        NativeAdManager.getInstance(getContext()).getState() == NativeAdManager.STATE_IDLE &&
                        hasVideoRecords) {
                    checkAdConfig();
                }

                videos.clear();
                videos.addAll(list);

                // clear() removed any earlier placeholder, so refreshAd must run after the refill
                // to put it back. Example: 3 videos and a cached ad give [v1, ad, v2, v3].
                refreshAd();

                videoAdapter.setData(videos);

                // getVideoCount leaves out the ad slot, so the blank tip appears only when no real
                // video exists.
                if (getVideoCount() == 0) {
                    blankTipLayout.setVisibility(View.VISIBLE);
                    turnOnText.setVisibility(View.INVISIBLE);
                    blankTipText.setText(getString(R.string.blank_vide_tip));
                } else {
                    blankTipLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same day bands as setupFreeMusicBanner: 0–1 turns off tip1, 2–3 turns off tip2, and
     * 4 or more turns off all three. A negative index writes nothing.
     */
    private void saveFreeMusicTipShown(int dayIndex) {

        if (dayIndex >= 0 && dayIndex < 2) {
            PrefUtils.put(getActivity(), "pref_is_show_free_music_tip1", false);
        } else if (2 <= dayIndex && dayIndex < 4) {
            PrefUtils.put(getActivity(), "pref_is_show_free_music_tip2", false);
        } else if (dayIndex >= 4) {
            PrefUtils.put(getActivity(), "pref_is_show_free_music_tip1", false);
            PrefUtils.put(getActivity(), "pref_is_show_free_music_tip2", false);
            PrefUtils.put(getActivity(), "pref_is_show_free_music_tip3", false);
        }
    }

    /**
     * The banner stays hidden for pro users or when that package is installed. Otherwise it starts
     * hidden and is shown only if the flag for the current day band is still true.
     */
    private void setupFreeMusicBanner(View rootView) {
        freeMusicLayout = (RelativeLayout) rootView.findViewById(R.id.recommend_free_music);

        if (ProStatus.isPro(getActivity())) {
            freeMusicLayout.setVisibility(View.GONE);
            return;
        }

        if (AppUtils.isAppInstalled(getContext(), "free.music.tube.player")) {
            freeMusicLayout.setVisibility(View.GONE);
            return;
        }

        freeMusicLayout.setVisibility(View.GONE);
        final RelativeLayout contentLayout = (RelativeLayout) freeMusicLayout.findViewById(R.id.rl_content);
        final ImageView closeButton = (ImageView) freeMusicLayout.findViewById(R.id.iv_close);

        final String savedDate = (String) PrefUtils.get(getActivity(), "pref_recommend_free_music_tip_date", "");
        // On first use today's date is stored, so dayIndex starts at 0 and the first band applies.
        if (TextUtils.isEmpty(savedDate)) {
            PrefUtils.put(getActivity(), "pref_recommend_free_music_tip_date", AppUtils.getCurrentDate());
        }
        // days passed since the date stored under the key
        final int dayIndex = AppUtils.getDaysSince(getActivity(), "pref_recommend_free_music_tip_date");
        final boolean isShow1 =
                (dayIndex >= 0 && dayIndex < 2) && ((Boolean) PrefUtils.get(getActivity(), "pref_is_show_free_music_tip1", true));
        final boolean isShow2 =
                (2 <= dayIndex && dayIndex < 4) && ((Boolean) PrefUtils.get(getActivity(), "pref_is_show_free_music_tip2", true));
        final boolean isShow3 =
                (dayIndex >= 4) && ((Boolean) PrefUtils.get(getActivity(), "pref_is_show_free_music_tip3", true));
        // Example: dayIndex 3 with tip2 still true shows the banner; closing it writes tip2 false,
        // so it stays hidden until day 4, where tip3 decides.
        if (isShow1 || isShow2 || isShow3) {
            freeMusicLayout.setVisibility(View.VISIBLE);
        }

        // Closing and tapping the content both hide the banner and save the dismissal for the band
        // that was current when it was set up.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                freeMusicLayout.setVisibility(View.GONE);
                saveFreeMusicTipShown(dayIndex);
            }
        });

        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=free.music.tube.player&referrer=utm_source%3Dappcross%26utm_medium%3Drecommend%26utm_campaign%3DScreenRecorder_banner"));
                    startActivity(intent);
                } catch (ActivityNotFoundException ane) {
                    ane.printStackTrace();
                }

                freeMusicLayout.setVisibility(View.GONE);
                saveFreeMusicTipShown(dayIndex);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_video;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        blankTipLayout = (LinearLayout) view.findViewById(R.id.ll_blank_tip);
        blankTipText = (TextView) view.findViewById(R.id.tv_desc);
        turnOnText = (TextView) view.findViewById(R.id.tv_turn_on);
        turnOnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new RequestSDPermission());
            }
        });
        videoListView = (ListView) view.findViewById(R.id.list_video_view);
        // Nested scrolling is enabled only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setNestedScrollingEnabled(videoListView, true);
        }
        // The footer follows every adapter item, so its list position equals
        // videoAdapter.getCount(); onItemClick uses that to spot a footer tap.
        View footerView = View.inflate(hostActivity.getApplicationContext(), R.layout.item_video_list_foot, null);
        if (footerView != null) {
            TextView textView = (TextView) footerView.findViewById(R.id.tv_title);
            textView.setText(getString(R.string.video_course_des));
            videoListView.addFooterView(footerView);

            footerView.findViewById(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RateUsHelper.shareLink(hostActivity, "https://www.youtube.com/watch?v=kKpZg4wtYIA");
                }
            });
        }

        videoAdapter = new VideoListAdapter(hostActivity);
        videoAdapter.setMode(0);
        videoListView.setAdapter(videoAdapter);
        videoListView.setOnItemClickListener(this);

        if (currentPage == MainFragment.CurrentPage.VIDEO_PAGE) {
            refreshVideoList();
        }

        if (!ProStatus.isPro(getContext()) && showAdOnLoad) {
            // Child 1 exists only when at least two rows are laid out; otherwise the splash opens
            // without a shared element.
            if (videoListView.getChildCount() > 1) {
                showAdSplash(videoListView.getChildAt(1));
            } else {
                showAdSplash(null);
            }
        }

        setupFreeMusicBanner(view);
        showRateDialogIfNeeded();

        if (!PermissionHelper.hasPermissions(hostActivity.getApplicationContext(), PermissionHelper.STORAGE_PERMISSIONS)) {
            blankTipLayout.setVisibility(View.VISIBLE);
            videoListView.setVisibility(View.GONE);
        }
    }

    public void setShowAdOnLoad(boolean showAdOnLoad) {
        this.showAdOnLoad = showAdOnLoad;
    }

    public void refreshVideoList() {// 刷新视频数据
        // Returns early when the host is gone or finishing, so no load starts for a dead screen.
        if (hostActivity == null) {
            return;
        }

        if (hostActivity.isFinishing()) {
            return;
        }
        // Without storage permission the blank tip replaces the list and nothing is loaded. The
        // visibility checks skip setVisibility calls when the view is already in the wanted state.
        if (!PermissionHelper.hasPermissions(hostActivity.getApplicationContext(), PermissionHelper.STORAGE_PERMISSIONS)) {
            if (videoListView != null && videoListView.getVisibility() == View.VISIBLE) {
                videoListView.setVisibility(View.GONE);
            }

            if (blankTipLayout != null && blankTipLayout.getVisibility() != View.VISIBLE) {
                blankTipLayout.setVisibility(View.VISIBLE);
            }
            return;
        } else {
            if (videoListView != null && videoListView.getVisibility() != View.VISIBLE) {
                videoListView.setVisibility(View.VISIBLE);
            }
            if (blankTipLayout != null && blankTipLayout.getVisibility() != View.GONE) {
                blankTipLayout.setVisibility(View.GONE);
            }
        }

        if (loadTask == null) {
            loadTask = new AsyncTaskManager();
        }
        // The database read runs in doInBackground and the result reaches updateVideos in
        // onPostExecute, which skips a null result.
        AsyncTaskEx<Void, Void, List<Video>> task = new AsyncTaskEx<Void, Void, List<Video>>() {
            @Override
            public List<Video> doInBackground(Void... voids) {
                return loadVideos();
            }

            @Override
            public void onPostExecute(List<Video> list) {
                super.onPostExecute(list);

                if (list == null) {
                    return;
                }

                updateVideos(list);
            }
        };
        loadTask.execute(task);
    }

    /**
     * Example: 4 entries including an ad slot give 3. After onDestroy sets videos to null the
     * count is 0.
     */
    public int getVideoCount() {
        int count = 0;
        if (videos == null) {
            count = 0;
        } else if (hasAdItem()) {
            count = videos.size() - 1;
        } else {
            count = videos.size();
        }

        return count;
    }

    public void hideFreeMusicBanner() {
        if (freeMusicLayout != null) {
            freeMusicLayout.setVisibility(View.GONE);
        }
    }

    /**
     * takeAd keeps the ad cached, so each caller (onResume, the broadcast, updateVideos) gets the
     * same ad. An existing slot is only rebound through notifyDataSetChanged, and nothing changes
     * when no ad is cached.
     */
    public void refreshAd() {
        NativeAd ad = NativeAdManager.getInstance(getContext()).takeAd();
        if (ad == null) {
            return;
        }

        if (hasAdItem()) {
            videoAdapter.notifyDataSetChanged();
        } else {
            insertAdItem();
        }
    }

    // the ad placeholder sits at index 1
    public boolean hasAdItem() {
        // Needs at least two entries, so with [v1] this is false even if an ad exists.
        return videos.size() > 1 && videos.get(1).itemType.equals("ad");
    }

    private void insertAdItem() {
        // Inserts only when at least one real video exists; with one video the list becomes [v1,
        // ad], so the ad always follows the first video.
        if (getVideoCount() > 0) {
            Video video = new Video();
            video.name = "ad";
            video.itemType = "ad";
            videos.add(1, video);
            videoAdapter.setData(videos);
        }
    }

    private List<Video> loadVideos() {
        List<Video> videoFiles = new ArrayList<>();
        videoFiles.clear();

        // Runs on the background thread, filling a new list so the shared videos list is not
        // touched off the main thread.
        videoFiles.addAll(DaoUtil.getVideoList(hostActivity.getApplicationContext()));

        return videoFiles;
    }

    private void checkAdConfig() {
        // The flag takes the raw result of isVideoTableEmpty, and an ad is requested for non-pro
        // users only when that result is false.
        hasVideoRecords = DaoUtil.isVideoTableEmpty(getContext());
        if (!ProStatus.isPro(getContext()) && !hasVideoRecords) {
            NativeAdManager.getInstance(getContext()).requestAd(getContext());
        }
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action again because this receiver handles only the ad refresh broadcast.
            if ("screen.recorder.ACTION_REFRESH_VIDEO_NATIVE_AD".equals(intent.getAction())) {
                refreshAd();
            }
        }
    };

    private void registerRefreshReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("screen.recorder.ACTION_REFRESH_VIDEO_NATIVE_AD");
        // Registered on getContext() in onCreate; unregisterRefreshReceiver must run on the same
        // context, which onDestroy does.
        getContext().registerReceiver(refreshReceiver, intentFilter);
    }

    private void unregisterRefreshReceiver() {
        getContext().unregisterReceiver(refreshReceiver);
    }

    private void releaseNativeAd() {
        // The manager is process-wide, so this resets it to IDLE and destroys its loaders and
        // cached ad for every user of the singleton.
        NativeAdManager.getInstance(getContext()).release();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            currentPage = (MainFragment.CurrentPage) bundle.getSerializable("current_page");
        }

        // The receiver is registered before checkAdConfig, so a broadcast from a fast load is
        // caught. If it arrives before the views exist, refreshAd adds nothing because videos is
        // still empty.
        registerRefreshReceiver();
        checkAdConfig();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pending loads are cancelled first, so their onPostExecute cannot reach updateVideos once
        // the list and adapter are cleared below.
        if (loadTask != null) {
            loadTask.cancelAll(true);
            loadTask = null;
        }
        unregisterRefreshReceiver();
        releaseNativeAd();

        if (videoListView != null) {
            videoListView.setOnItemClickListener(null);
        }
        if (videos != null) {
            videos.clear();
            videos = null;
        }
        if (videoAdapter != null) {
            videoAdapter.release();
            videoAdapter = null;
        }
        if (turnOnText != null) {
            turnOnText.setOnClickListener(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Video video = null;

        // A synthesized course entry stands in for the footer row, which has no adapter item.
        if (position == videoAdapter.getCount()) {//点击了底部自定义view
            video = new Video();
            video.name = getString(R.string.video_course_des);
            video.path = getString(R.string.video_course_url);
            video.category = "course";
        } else {
            video = (Video) videoAdapter.getItem(position);
        }

        // Ad rows are ignored here. A course entry or a missing file leads either to the external
        // viewer for the footer (with a toast if it fails) or to a not-found toast and a reload
        // that drops the stale row.
        if (!video.itemType.equals("ad")) {  // 视频记录
            File videoFile = new File(video.path);
            if (videoFile == null || !videoFile.exists() || TextUtils.equals(video.category, "course")) {
                if (position == videoAdapter.getCount()) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri uri = Uri.parse("https://www.youtube.com/watch?v=kKpZg4wtYIA");
                        intent.setData(uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(hostActivity, getString(R.string.jump_youtube_error_tip), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(hostActivity, getString(R.string.video_not_exist), Toast.LENGTH_SHORT).show();
                    refreshVideoList();
                }

            } else {
                Intent intent = new Intent(hostActivity.getApplication(), VideoPlayActivity.class);
                intent.putExtra("video", video);
                startActivity(intent);
            }

            // Logged for every non-ad click, whether or not playback started.
            EventLogger.logEvent(hostActivity, "recorder_videopage_item_click");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("VideoFragment");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing on resume shows an ad that finished loading while the fragment was paused.
        refreshAd();
        MobclickAgent.onPageStart("VideoFragment");
    }

    private void showRateDialogIfNeeded() {
        // Stores today's date on first use, so days starts at 0 and no dialog shows on the first
        // day.
        final String savedDate = (String) PrefUtils.get(hostActivity, "pref_guide_rate_dialog_date", "");
        if (TextUtils.isEmpty(savedDate)) {
            PrefUtils.put(hostActivity, "pref_guide_rate_dialog_date", AppUtils.getCurrentDate());
        }

        int days = AppUtils.getDaysSince(hostActivity, "pref_guide_rate_dialog_date");
        Log.d("VideoFragment", "min  =  " + days);
        // The dialog appears in three bands: day 1, day 3, and day 7 or later, each guarded by its
        // own flag. This method only reads the flags. Example: days = 5 matches no band.
        if (
                (1 <= days && days < 2) && ((Boolean) PrefUtils.get(hostActivity, "pref_is_show_rate_dialog_tip1", true)) ||
                (3 <= days && days < 4) && ((Boolean) PrefUtils.get(hostActivity, "pref_is_show_rate_dialog_tip2", true)) ||
                (days >= 7) && ((Boolean) PrefUtils.get(hostActivity, "pref_is_show_rate_dialog_tip3", true))) {
            AppUtils.showRateDialog(hostActivity);
        }
    }
}
