/*
 * Hosts the app's main screen, a ViewPager with four child pages (video list, pictures, tools,
 * settings) under a sliding tab strip, plus a toolbar that can show a recommended-app icon. The
 * child fragments are built in onCreate before any view exists, then handed to the pager adapter
 * in initViews. onPageSelected records the visible page in currentPage, which decides where the
 * native ad view goes and whether the selection action bar buttons do anything. One native ad is
 * fetched from AdsManager, kept in nativeAd and adView, and offered to the current page on each
 * page change, on a refresh broadcast and on a TryToShowPictureAds event. EventBus events from the
 * child pages toggle the selection action bar and update its counts; the bus and the broadcast
 * receiver are registered in onCreate and released in onDestroy.
 */
package screen.recorder.modules.main;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mopub.nativeads.NativeAd;

import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.R;
import screen.recorder.Thirdparty.slidingtab.SlidingTabLayout;
import screen.recorder.common.billing.util.BillingActivity;
import screen.recorder.common.util.EventLogger;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.common.util.ProStatus;
import screen.recorder.dao.StorageUtils;
import screen.recorder.modules.BaseFragment;
import screen.recorder.modules.event.RefreshActionModeView;
import screen.recorder.modules.event.RefreshMainPicturePage;
import screen.recorder.modules.event.RefreshMainVideoPage;
import screen.recorder.modules.event.RefreshSelectedNumView;
import screen.recorder.modules.event.TryToShowPictureAds;
import screen.recorder.utils.recommend.RecommendAppHelper;
import screen.recorder.utils.recommend.RecommendAppInfo;

/**
 * Serves as the page-change listener for its own pager and tab strip, and as the click listener
 * for the close, share and delete buttons of the selection action bar.
 */
public class MainFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private VideoListFragment videoPageFragment;
    private PictureFragment pictureFragment;
    private ToolsFragment toolsFragment;
    private SettingsFragment settingFragment;
    /**
     * Pages in tab order: 0 video, 1 picture, 2 tools, 3 settings. initFragments fills it and
     * MainPagerAdapter receives it; onDestroy clears it and sets it to null.
     */
    private LinkedList<BaseFragment> fragments = new LinkedList<>();

    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    /**
     * Starts as VIDEO_PAGE and only onPageSelected changes it; onClick, showPictureAd and onResume
     * read it.
     */
    private CurrentPage currentPage = CurrentPage.VIDEO_PAGE;
    private MainPagerAdapter pageAdapter;
    private TextView spaceTipView;
    private View actionMenuView;
    private TextView selectedNumView;
    private TextView allNumView;
    private MenuItem recommendMenuItem;
    private ImageView recommendIconView;
    private Toolbar toolbar;
    /**
     * Kept across page changes so showPictureAd reuses one ad until destroyAd releases it after a
     * click or on destroy.
     */
    private NativeAd nativeAd;
    private View adView = null;

    /**
     * Set first in onDestroy so isAdInvalid refuses to build ad views afterwards.
     */
    private boolean destroyed;
    private RecommendAppInfo mRecommendAppInfo;

    /**
     * Registered in onCreate for exactly the action it checks here, so each matching broadcast
     * re-runs showPictureAd for the current page.
     */
    private BroadcastReceiver pictureAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("screen.recorder.ACTION_REFRESH_PICTURE_NATIVE_AD".equals(intent.getAction())) {
                showPictureAd();
            }
        }
    };

    /**
     * Non-pro users get a pro badge as the navigation icon, which opens billing and logs
     * click_bar; pro users get the plain toolbar. In both cases the toolbar becomes the activity's
     * support action bar, and the options menu callbacks below rely on that.
     */
    private void initToolbar(View rootView) {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.main_toolbar_name);

        boolean isPro = ProStatus.isProUser(activity);
        if (!isPro) {
            toolbar.setNavigationIcon(R.drawable.ic_pro);
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBilling();
                    EventLogger.logEvent(activity, "click_bar");
                }
            });
        } else {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        }
    }

    private AnimatorSet mAnimatorSet;

    /**
     * Swings the icon through damped rotations of 20, -20, 12, -12, 6 and -6 degrees back to 0,
     * taking 1.5 s after a 0.5 s delay and repeating until the set is cancelled.
     */
    private void startIconAnimation(final ImageView image) {
        // Each prepare of the menu starts a new set, so the endless one before it is stopped.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }
        mAnimatorSet = new AnimatorSet();

        ObjectAnimator swing = ObjectAnimator.ofFloat(image, "rotation", 0f, 20f, -20f, 12f, -12f, 6f, -6f, 0f);
        swing.setRepeatCount(ValueAnimator.INFINITE);
        mAnimatorSet.playTogether(swing);
        mAnimatorSet.setDuration(1500);
        mAnimatorSet.setStartDelay(500);
        mAnimatorSet.start();
    }


    /**
     * Called from onPrepareOptionsMenu. It returns at once until the menu item exists and onCreate
     * has loaded a recommendation, which stays null for purchased users.
     */
    private void refreshRecommendApp(final RecommendAppInfo info) {
        if (recommendMenuItem == null || info == null) {
            return;
        }

        try {
            boolean hasNoApp = RecommendAppHelper.isAppInstalled(activity.getApplicationContext(), info.packageName, false);

            // The item is hidden when isAppInstalled reports true for the recommended package or
            // the user has purchased; otherwise the icon is loaded and the item shown.
            if (hasNoApp || ProStatus.isPurchased(activity.getApplicationContext())) {
                recommendMenuItem.setVisible(false);
                return;
            }

            // Glide shows the default icon while loading and on error; the same default is used
            // when the URL is empty or setting up the request throws.
            if (!TextUtils.isEmpty(info.iconUrl)) {
                try {
                    com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions();
                    options.placeholder(R.drawable.ic_recommend_default);
                    options.error(R.drawable.ic_recommend_default);
                    Glide.with(activity).load(info.iconUrl).apply(options).into(recommendIconView);
                } catch (Exception e) {
                    recommendIconView.setImageResource(R.drawable.ic_recommend_default);
                }
            } else {
                recommendIconView.setImageResource(R.drawable.ic_recommend_default);
            }

            recommendMenuItem.setVisible(true);

            // Package saved by the click handler below; empty until the first click.
            String lastClickPn = (String) PrefUtils.get(activity.getApplicationContext(), "the_clicked_icon_recommend_app_package_name", "");

            // The swing plays on every prepare until the first click clears this flag. After that
            // it plays only when the recommended package differs from the last one clicked: once
            // package A has been clicked, a later recommendation of A stays still while B would
            // swing.
            boolean isAnimation = (Boolean) PrefUtils.get(activity.getApplicationContext(), "is_animation_recommend_icon", true);
            if (isAnimation) {
                startIconAnimation(recommendIconView);
            } else {
                if (!TextUtils.equals(info.packageName, lastClickPn)) {
                    startIconAnimation(recommendIconView);
                }
            }

            // Opens info.uri with ACTION_VIEW and logs the package. A failure there is only
            // printed and does not stop the animation state below from being saved.
            recommendIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Uri uri = Uri.parse(info.uri);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);

                        Bundle bundle = new Bundle();
                        bundle.putString("key_package_name_recommend", info.packageName);
                        EventLogger.logEvent(activity.getApplicationContext(), "click_menu_about_push_icon", bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The flag is cleared and the package stored only when an animation set
                    // exists, so the next prepare follows the no-repeat rule above.
                    if (mAnimatorSet != null) {
                        mAnimatorSet.cancel();
                        PrefUtils.put(activity.getApplicationContext(), "is_animation_recommend_icon", false);
                        PrefUtils.put(activity.getApplicationContext(), "the_clicked_icon_recommend_app_package_name", info.packageName);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Wires the pager to the child fragments and the tab strip, with this fragment as the listener
     * of both, then sets up the space tip and the selection action bar.
     */
    private void initViews(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        // A limit of 3 with four pages keeps every page attached once created, so switching tabs
        // does not recreate child fragments.
        viewPager.setOffscreenPageLimit(3);
        pageAdapter = new MainPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pageAdapter);
        viewPager.setOnPageChangeListener(this);

        tabLayout = (SlidingTabLayout) view.findViewById(R.id.indicator_tab);
        tabLayout.setSelectedTitleColor(activity.getResources().getColor(R.color.orange));
        tabLayout.setTitleColor(activity.getResources().getColor(R.color.gray));
        tabLayout.setSelectedIndicatorColors(activity.getResources().getColor(R.color.white));
        tabLayout.setDividerColors(activity.getResources().getColor(R.color.white));
        tabLayout.setCustomTabView(R.layout.sliding_tab_indicator, R.id.tv_tab, R.id.iv_tab);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(this);

        spaceTipView = (TextView) view.findViewById(R.id.tv_space_tip);

        // The light Roboto asset is applied to the storage tip only when it loads.
        Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/robotolight.ttf");
        if (font != null) {
            spaceTipView.setTypeface(font);
        }

        actionMenuView = view.findViewById(R.id.rl_action_menu);
        selectedNumView = (TextView) view.findViewById(R.id.tv_selected_num);
        allNumView = (TextView) view.findViewById(R.id.tv_all_num);

        // The three action bar buttons share onClick, which tells them apart by view id.
        view.findViewById(R.id.iv_close).setOnClickListener(this);
        view.findViewById(R.id.iv_share).setOnClickListener(this);
        view.findViewById(R.id.iv_delete).setOnClickListener(this);

        // The selected_item argument chooses the starting tab, 0 (video) when it is absent.
        Bundle bundle = getArguments();
        int selectedItem = bundle.getInt("selected_item", 0);
        viewPager.setCurrentItem(selectedItem, true);
    }

    /**
     * Builds the four pages in tab order. Each page gets its CurrentPage, tab title, tab icon and
     * the recommendation loaded just before in onCreate. The order of the add calls must match the
     * positions used in onPageSelected and selectSettingPage.
     */
    private void initFragments() {
        videoPageFragment = VideoListFragment.newInstance(CurrentPage.VIDEO_PAGE, activity.getString(R.string.main_video_page), R.drawable.bottom_video, mRecommendAppInfo);
        // The show_splash argument decides whether the video page shows an ad when it loads.
        videoPageFragment.setShowAdOnLoad(getArguments().getBoolean("show_splash"));

        pictureFragment = PictureFragment.newInstance(CurrentPage.PICTURE_PAGE, activity.getString(R.string.main_picture_page), R.drawable.bottom_image, mRecommendAppInfo);
        // the tools tab title is stored Base64-encoded in the resources
        toolsFragment = ToolsFragment.newInstance(CurrentPage.TOOLS_PAGE, new String(Base64.decode(getString(R.string.application_key).getBytes(), Base64.DEFAULT)), R.drawable.bottom_tools, mRecommendAppInfo);
        // The settings page is created last, matching index 3 in the pager.
        settingFragment = SettingsFragment.newInstance(CurrentPage.SETTING_PAGE, activity.getString(R.string.main_setting_page), R.drawable.bottom_setting, mRecommendAppInfo);

        fragments.add(videoPageFragment);
        fragments.add(pictureFragment);
        fragments.add(toolsFragment);
        fragments.add(settingFragment);
    }

    /**
     * Drops any picture selection; used when back closes selection mode and after every page
     * change.
     */
    private void refreshPicturePage() {
        if (pictureFragment != null) {
            pictureFragment.clearSelection();
        }
    }

    /**
     * Tags the billing screen with the source video_bottom and whether the user already
     * subscribes; launch errors are only printed.
     */
    private void openBilling() {
        try {
            Intent it = new Intent();
            it.setClass(activity, BillingActivity.class);
            it.putExtra("extra_from", "video_bottom");
            it.putExtra("extra_is_sub", ProStatus.isSubscribed(activity.getApplicationContext()));
            activity.startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    private void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Requests an ad only for non-purchased users and only when AdsManager holds none, so repeated
     * calls do not stack requests.
     */
    private void preloadAds() {
        if (!ProStatus.isPurchased(getContext())) {
            if (AdsManager.getInstance(getContext()).getAdCount() == 0) {
                AdsManager.getInstance(getContext()).loadAd(getContext());
            }
        }
    }

    /**
     * Clears AdsManager's cache and releases the held ad, so the next showPictureAd fetches a
     * fresh one.
     */
    private void destroyAd() {
        AdsManager.getInstance(getContext()).clear();
        adView = null;
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    /**
     * When no ad is held, fetches one and builds its view. If none is available, or the host is
     * finishing or destroyed, it returns without touching the pages. When an ad is already held,
     * it goes straight to handing the existing adView to the current page.
     */
    private void showPictureAd() {
        if (nativeAd == null) {
            nativeAd = AdsManager.getInstance(getContext()).getNativeAd();

            if (null == nativeAd || isAdInvalid()) {
                adView = null;
                return;
            }

            // A null view from createAdView releases the ad so a later call can try again.
            adView = nativeAd.createAdView(getContext(), null);
            if (null == adView) {
                destroyAd();
                return;
            }
            nativeAd.renderAdView(adView);
            nativeAd.prepare(adView);
            // A click hides the ad on every page, releases it and starts loading the next one.
            nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                @Override
                public void onImpression(View view) {
                }

                @Override
                public void onClick(View view) {
                    handleAdClick();
                    destroyAd();
                    preloadAds();
                }

                @Override
                public void setSwipe(boolean disable) {

                }
            });
        }

        // Only the picture, tools and settings pages take the ad; the video page gets nothing.
        switch (currentPage) {
            case PICTURE_PAGE:
                if (pictureFragment != null) {
                    pictureFragment.showAdIfReady(adView);
                }
                break;
            case TOOLS_PAGE:
                if (toolsFragment != null) {
                    toolsFragment.showNativeAd(adView);
                }
                break;
            case SETTING_PAGE:
                if (settingFragment != null) {
                    settingFragment.onNativeAdLoaded(adView);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hides the ad on all three ad-bearing pages, not just the visible one, because showPictureAd
     * hands the same adView to whichever page is current at each call.
     */
    private void handleAdClick() {
        if (pictureFragment != null) {
            pictureFragment.hideAdView();
        }

        if (toolsFragment != null) {
            toolsFragment.hideNativeAd();
        }

        if (settingFragment != null) {
            settingFragment.hideNativeAd();
        }
    }

    /**
     * The host activity is missing or finishing, or this fragment's onDestroy has run.
     */
    private boolean isAdInvalid() {
        return activity == null || activity.isFinishing() || destroyed;
    }


    /**
     * Paired with unregisterAdReceiver in onDestroy on the same context.
     */
    private void registerAdReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("screen.recorder.ACTION_REFRESH_PICTURE_NATIVE_AD");
        getContext().registerReceiver(pictureAdReceiver, intentFilter);
    }

    private void unregisterAdReceiver() {
        getContext().unregisterReceiver(pictureAdReceiver);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    protected void onInitView(View rootView, Bundle savedInstanceState) {
        initToolbar(rootView);
        initViews(rootView);
    }

    /**
     * Ignores positions at or past the page count, for example 4 with four pages, and does nothing
     * after onDestroy has set fragments to null.
     */
    public void selectPage(int position) {
        if (viewPager == null || fragments == null || position >= fragments.size()) {
            return;
        }
        viewPager.setCurrentItem(position, true);
    }

    /**
     * Current page
     *
     * @return CurrentPage value
     */
    public CurrentPage getCurrentPage() {
        return currentPage;
    }

    /**
     * Acts only for pro users. It removes the pro badge and its billing click handler, which
     * initToolbar set while the user was not pro.
     */
    public void clearNavigationIcon() {
        if (!ProStatus.isProUser(getActivity())) {
            return;
        }

        if (toolbar != null && toolbar.getNavigationIcon() != null) {
            toolbar.setNavigationIcon(null);
            toolbar.setNavigationOnClickListener(null);
        }
    }

    /**
     * After a purchase, empties the settings page's recommendation list and hides the video page's
     * free-music banner.
     */
    public void onPremiumPurchased() {
        if (settingFragment != null) {
            settingFragment.clearRecommendList();
        }
        if (videoPageFragment != null) {
            videoPageFragment.hideFreeMusicBanner();
        }
    }

    /**
     * Index 3 is the settings page, following the order in initFragments.
     */
    public void selectSettingPage() {
        if (viewPager != null) {
            viewPager.setCurrentItem(3, true);
        }
    }

    /**
     * Returns true when it consumed back by closing the selection action bar and clearing the
     * picture selection; false lets the host handle back.
     */
    public boolean onBackPressed() {
        if (actionMenuView != null) {
            if (actionMenuView.getVisibility() == View.VISIBLE) {
                actionMenuView.setVisibility(View.GONE);
                refreshPicturePage();
                return true;
            }
        }
        return false;
    }

    /**
     * The action bar buttons act only while the picture page is current; on other pages their
     * clicks are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close: {
                if (pictureFragment != null && currentPage == CurrentPage.PICTURE_PAGE) {
                    pictureFragment.clearSelection();
                }
                break;
            }
            case R.id.iv_share: {
                if (pictureFragment != null && currentPage == CurrentPage.PICTURE_PAGE) {
                    pictureFragment.shareSelected();
                }
                break;
            }
            case R.id.iv_delete: {
                if (pictureFragment != null && currentPage == CurrentPage.PICTURE_PAGE) {
                    pictureFragment.deleteSelected();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Order matters: the recommendation must be loaded before initFragments passes it to every
     * page. The bus and the receiver are registered here to pair with their release in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, the menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);

        if (!ProStatus.isPurchased(activity)) {
            mRecommendAppInfo = RecommendAppHelper.getPushAppToRecommend(activity.getApplicationContext(), true);
        }

        initFragments();
        registerEventBus();
        registerAdReceiver();
        preloadAds();
    }

    /**
     * The recommend item starts hidden and refreshRecommendApp decides later whether to show it;
     * its action view holds the caller_img icon that onPrepareOptionsMenu looks up.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.recommend_menu, menu);

        recommendMenuItem = menu.findItem(R.id.recommend_app);
        recommendMenuItem.setVisible(false);

        View view = LayoutInflater.from(activity).inflate(R.layout.menu_recommend_app, null);
        if (recommendMenuItem != null) {
            recommendMenuItem.setActionView(view);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * destroyed is set before anything else so any later showPictureAd call is refused by
     * isAdInvalid; cancelling the animation set stops the endless swing.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
        unregisterEventBus();
        unregisterAdReceiver();
        destroyAd();
        if (fragments != null) {
            fragments.clear();
            fragments = null;
        }
        mRecommendAppInfo = null;
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Positions follow the order in initFragments. The video page reloads its list and shows the
     * space tip only when storage is mounted; the picture page reloads its pictures. After every
     * change the held ad is offered to the new page and any picture selection is cleared.
     */
    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0:
                currentPage = CurrentPage.VIDEO_PAGE;

                if (videoPageFragment != null) {
                    videoPageFragment.refreshVideoList();
                }

                if (!StorageUtils.isSdCardMounted()) {
                    spaceTipView.setVisibility(View.GONE);
                } else {
                    spaceTipView.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                currentPage = CurrentPage.PICTURE_PAGE;
                if (pictureFragment != null) {
                    pictureFragment.reloadPictures();
                }
                spaceTipView.setVisibility(View.GONE);
                break;
            case 2:
                currentPage = CurrentPage.TOOLS_PAGE;
                spaceTipView.setVisibility(View.GONE);
                break;
            case 3:
                currentPage = CurrentPage.SETTING_PAGE;
                spaceTipView.setVisibility(View.GONE);
                break;
        }

        showPictureAd();
        refreshPicturePage();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs each time the menu is prepared, so the recommendation's visibility and animation are
     * checked again each time.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem recommendMenu = menu.findItem(R.id.recommend_app);
        if (recommendMenu != null) {
            View actionView = recommendMenu.getActionView();
            recommendIconView = (ImageView) actionView.findViewById(R.id.caller_img);
            refreshRecommendApp(mRecommendAppInfo);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The tip text is filled only when storage is mounted and the video page is current: available
     * and total sizes, each formatted by StorageUtils, go into main_space_tip.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!StorageUtils.isSdCardMounted() || currentPage != CurrentPage.VIDEO_PAGE) {
            spaceTipView.setVisibility(View.GONE);
        } else {
            String availableSpaceStr = StorageUtils.formatSize(StorageUtils.getAvailableStorageSize());
            String totalSpaceStr = StorageUtils.formatSize(StorageUtils.getTotalStorageSize());
            spaceTipView.setText(getResources().getString(R.string.main_space_tip, availableSpaceStr, totalSpaceStr));
        }
    }

    /**
     * Child pages post this to show or hide the selection action bar with the visibility constant
     * the event carries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RefreshActionModeView(RefreshActionModeView event) {
        if (actionMenuView != null && event != null) {
            actionMenuView.setVisibility(event.getVisibility());
        }
    }

    /**
     * Reloads the picture page even while another page is visible.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RefreshMainPicture(RefreshMainPicturePage event) {
        if (pictureFragment != null) {
            pictureFragment.reloadPictures();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RefreshMainVideoPage(RefreshMainVideoPage event) {
        if (videoPageFragment != null) {
            videoPageFragment.refreshVideoList();
        }
    }

    /**
     * Writes the counts to two views: 3 selected of 10 shows 3 and /10.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RefreshSelectedNumView(RefreshSelectedNumView event) {
        if (event == null) {
            return;
        }
        int selectNum = event.getSelectNum();
        int allNum = event.getAllNum();
        if (selectedNumView != null) {
            selectedNumView.setText(String.valueOf(selectNum));
        }
        if (allNumView != null) {
            allNumView.setText("/" + allNum);
        }
    }

    /**
     * Lets other components ask for the held ad to be offered to the current page, as the
     * broadcast receiver does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void TryToShowPictureAds(TryToShowPictureAds event) {
        if (event != null) {
            showPictureAd();
        }
    }

    /**
     * Declared in pager order 0 to 3, but onPageSelected maps positions to values case by case
     * rather than by ordinal.
     */
    public enum CurrentPage {
        VIDEO_PAGE,
        PICTURE_PAGE,
        TOOLS_PAGE,
        SETTING_PAGE
    }
}
