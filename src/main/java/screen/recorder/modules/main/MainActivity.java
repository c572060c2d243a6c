/*
 * Hosts the app's main screen and runs its start-up and permission flows. onCreate reads the
 * launch extras, creates the billing manager, refreshes the pro status and may show the update
 * dialog, release notes or a push window. It then shows either the floating window or the one-time
 * guide overlay, decides whether the main fragment starts with a splash, and finally starts the
 * recording service and checks storage access. Storage requests use code 6, and their answers come
 * back through onRequestPermissionsResult into onPermissionGranted or onPermissionDenied. EventBus
 * events from elsewhere can re-run the storage check or restart the activity. Billing callbacks
 * write the premium flags to preferences and may open the subscription screen.
 */
package screen.recorder.modules.main;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.R;
import screen.recorder.Thirdparty.pageIndicatorView.PageIndicatorView;
import screen.recorder.Thirdparty.pageIndicatorView.animation.type.AnimationType;
import screen.recorder.common.guide.GuideConditions;
import screen.recorder.common.billing.util.BillingActivity;
import screen.recorder.common.billing.util.BillingManager;
import screen.recorder.common.firebase.push.PushData;
import screen.recorder.common.firebase.push.PushUtils;
import screen.recorder.common.util.EventLogger;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.common.util.ProStatus;
import screen.recorder.common.util.VersionChecker;
import screen.recorder.modules.BaseActivity;
import screen.recorder.modules.event.RefreshMainPicturePage;
import screen.recorder.modules.event.RefreshMainVideoPage;
import screen.recorder.modules.event.RequestSDPermission;
import screen.recorder.modules.event.RestartAppEvent;
import screen.recorder.modules.floatview.FloatWindowManager;
import screen.recorder.modules.live.platforms.youtube.YoutubeManager;
import screen.recorder.modules.service.ScreenRecordService;
import screen.recorder.sdk.edit.data.BackupData;
import screen.recorder.sdk.utils.EditorUtils;
import screen.recorder.sdk.utils.dataInfo.TimelineData;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.PermissionHelper;
import me.drakeet.support.toast.ToastCompat;

/**
 * BillingManager is built with this activity as its callback, so purchase results arrive in
 * onPurchasesUpdated and onBillingFinished. Permission answers are routed to onPermissionGranted
 * and onPermissionDenied.
 */
public class MainActivity extends BaseActivity implements BillingManager.BillingCallback, PermissionHelper.PermissionCallback {

    /**
     * Replaced on every showMainFragment call and nulled in onDestroy; the callbacks that use it
     * check for null first.
     */
    private MainFragment mMainFragment;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that span. An
     * instance destroyed after a newer one was created (a restart) leaves the newer one set.
     */
    private static MainActivity sInstance;
    private BillingManager mBillingManager;
    /**
     * Set true when any purchase carries one of the four subscription SKUs. It is reset to false
     * only by a null or empty purchase list.
     */
    private boolean mRemoveAds;
    /**
     * Set true by a purchase of sr_pro_no_ads. Like mRemoveAds, it is reset only by a null or
     * empty list.
     */
    private boolean mOldPremium;
    private AlertDialog mPermissionDialog;
    /**
     * Chooses between the storage_main_ and storage_perm_whole_ analytics event names. It becomes
     * false once a RequestSDPermission event arrives and is set back to true in onDestroy.
     */
    private boolean mFromMainPage = true;
    private ViewPager mViewPager;//引导View的ViewPager
    private PageIndicatorView mPageIndicator;
    private RelativeLayout mGuideView;//引导界面整体
    private ViewStub mGuideStub;//引导界面
    private int mLaunchBy = 1;
    /**
     * Read from the launch_sub extra in onCreate. showSubscribeGuide clears it after opening the
     * billing screen, so each activity instance opens that screen at most once.
     */
    private boolean mLaunchSub = false;

    /**
     * The splash flag and the selected item travel to the fragment as arguments.
     * commitAllowingStateLoss lets the replace go through even after the activity state has been
     * saved, where commit would throw.
     */
    private void showMainFragment(boolean startFromSplash, int launchBy) {
        mMainFragment = new MainFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_splash", startFromSplash);
        bundle.putInt("selected_item", launchBy);
        mMainFragment.setArguments(bundle);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, mMainFragment)
                .commitAllowingStateLoss();
    }

    /**
     * get instance
     * @return Activity instance
     */
    public static MainActivity getInstance() {
        return sInstance;
    }

    private void initHelper() {
        // Relies on ProStatus.update having run first, which onCreate does just before calling
        // this. Premium users load no native ad.
        if (!ProStatus.isPremium(getApplicationContext())) {
            VideoNativeAdManager.getInstance(getApplicationContext()).loadAd(getApplicationContext());
        }
    }

    private void startRecordService() {
        // Skips the start when the service is already running. On Android 8.0 (API 26) and later a
        // service started while the app may be in the background must be started as a foreground
        // service, hence the version branch.
        if (!AppUtils.isServiceRunning(getApplicationContext(), ScreenRecordService.class.getName())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, ScreenRecordService.class));
            }else {
                startService(new Intent(this, ScreenRecordService.class));
            }
        }
    }

    private void clearFragment() {
        if (mMainFragment != null) {
            mMainFragment = null;
        }
    }

    private void showReleaseNotes() {
        // The flag defaults to true and is written false at the end whether or not the dialog
        // appeared, so the notes show at most once. If inflation returns null, the method returns
        // before that write, so the notes are tried again on a later launch.
        boolean showWhatsNewOnUpdated = (boolean) PrefUtils.get(getApplicationContext(), "pref_show_update_summary", true);
        if (showWhatsNewOnUpdated) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            } catch (PackageManager.NameNotFoundException e) {
            }
            final String updateSummary = AppUtils.loadText(getApplicationContext(), "release.log");
            //update summary
            if (packageInfo != null) {
                View view = View.inflate(getApplicationContext(), R.layout.tip_dialog, null);
                if (view == null) {
                    return;
                }
                // Only the OK button or an outside touch closes the dialog, because the cancel
                // button is made invisible below.
                final Dialog dialog = AppUtils.showCustomDialog(this, view);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);

                TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
                TextView tvDesc = (TextView) view.findViewById(R.id.tv_desc);
                TextView tvOk = (TextView) view.findViewById(R.id.ok);

                // The title is formatted with the installed versionName; the body is the text of
                // the release.log asset.
                tvTitle.setText(getString(R.string.what_new_title, packageInfo.versionName));
                tvDesc.setText(updateSummary);
                tvOk.setText(getString(R.string.ok));
                view.findViewById(R.id.cancel).setVisibility(View.INVISIBLE);

                tvOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
            PrefUtils.put(getApplicationContext(), "pref_show_update_summary", false);
        }
    }

    /**
     * check storage permission, if not request permission
     */
    private void checkStoragePermission() {
        // Granted access ends the check at once. Without it, either flag in preferences routes to
        // the app's own explanation dialog, because pref_sd_key records that the system will no
        // longer prompt. Otherwise the system request is made with code 6, and its answer returns
        // through onRequestPermissionsResult.
        boolean hasStoragePermission = PermissionHelper.hasPermissions(getApplicationContext(), PermissionHelper.STORAGE_PERMISSIONS);
        if (hasStoragePermission) {//has storage permission
            return;
        }
        //no storage permission
        boolean isDenied = (boolean)PrefUtils.get(getApplicationContext(), "pref_sd_key", false);
        boolean showPermissionDialog = (boolean)PrefUtils.get(getApplicationContext(), "pref_record_key", false);
        if(isDenied || showPermissionDialog) {
            showPermissionDialog();
        } else {
            EventLogger.logEvent(getApplicationContext(), mFromMainPage ? "storage_main_show" : "storage_perm_whole_show");
            PermissionHelper.requestPermissions(this, 6, PermissionHelper.STORAGE_PERMISSIONS);
        }
    }

    private void showPermissionDialog() {
        // The dialog is built once and reused on later calls. Both click handlers refer to the
        // field rather than a local, so they act on this same instance.
        if (mPermissionDialog == null) {
            View view = View.inflate(getApplicationContext(), R.layout.request_permission_failed_dialog, null);
            if (view == null) {
                return;
            }
            TextView permissionExplain = (TextView) view.findViewById(R.id.tv_permission_explain);
            permissionExplain.setText(getString(R.string.request_permission_sd_open));
            TextView tvOff = (TextView) view.findViewById(R.id.tv_off);
            TextView tvOn = (TextView) view.findViewById(R.id.tv_on);
            tvOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPermissionDialog.dismiss();
                    EventLogger.logEvent(getApplicationContext(), mFromMainPage ? "storage_main_refuse_noti_cancel" : "storage_perm_whole_cancle_noti_cancle");
                    ToastCompat.makeText(getApplicationContext(), getString(R.string.request_permission_sd_open_failed), Toast.LENGTH_SHORT).show();
                }
            });
            tvOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPermissionDialog.dismiss();
                    EventLogger.logEvent(getApplicationContext(), mFromMainPage ? "storage_main_refuse_noti_go" : "storage_perm_whole_cancle_noti_go");
                    // The flags are read again at click time, because a denial since the dialog
                    // was built can have set pref_sd_key. With the system prompt blocked, the app
                    // settings screen is the only place the user can grant access.
                    boolean isDenied = (boolean)PrefUtils.get(getApplicationContext(), "pref_sd_key", false);
                    boolean showPermissionDialog = (boolean)PrefUtils.get(getApplicationContext(), "pref_record_key", false);
                    if (isDenied || showPermissionDialog) {
                        PermissionHelper.openAppSettings(MainActivity.this);
                    } else {
                        PermissionHelper.requestPermissions(MainActivity.this, 6, PermissionHelper.STORAGE_PERMISSIONS);
                    }
                }
            });
            mPermissionDialog = new AlertDialog.Builder(this, R.style.dialog_appcompat)
                    .setView(view)
                    .create();
            // Together with the key listener, this leaves the two buttons as the only way out.
            // Consuming the back key's ACTION_UP stops the dialog from being cancelled by back.
            mPermissionDialog.setCanceledOnTouchOutside(false);
            mPermissionDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });
        }
        mPermissionDialog.show();
        // Logged on every display, including each reuse of the cached dialog.
        EventLogger.logEvent(getApplicationContext(), mFromMainPage ? "storage_main_refuse_noti" : "storage_perm_whole_cancle_noti");
    }

    private void registerEventBus() {
        // EventBus throws if an object registers twice, so registration happens only when this
        // activity is not already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * 订阅引导
     */
    private void showSubscribeGuide() {
        // Runs after every purchase update and billing finish. It opens the billing screen only
        // for users who neither subscribe nor have purchased, and only when the activity was
        // launched with launch_sub. Any exception is printed and swallowed, so a failed start
        // leaves mLaunchSub still set.
        try {
            if (ProStatus.isSubscribed(getApplicationContext()) || ProStatus.isPurchased(getApplicationContext())) {
                //订阅用户，不需要再显示引导
                return;
            }
            boolean isLaunchSub = mLaunchSub;
            if (!isLaunchSub) {
                return;//只有 launch_sub 为 true 时才显示
            }

            Intent intent = new Intent();
            intent.setClass(this, BillingActivity.class);
            intent.putExtra("extra_from", "app_guide");
            intent.putExtra("extra_is_sub", ProStatus.isSubscribed(getApplicationContext()));
            startActivity(intent);
            mLaunchSub = false;
            EventLogger.logEvent(getApplicationContext(), "sub_launch_guide");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 显示引导界面
     */
    private void showGuideOverlay() {
        // The overlay appears only while pref_guide_float is still true, and the flag is set false
        // right after the first build.
        boolean showGuideFloat = (boolean) PrefUtils.get(getApplicationContext(), "pref_guide_float", true);
        if (!showGuideFloat) {
            return;
        }
        mGuideStub = (ViewStub) findViewById(R.id.vs_sub_suc);
        // A ViewStub is removed from the hierarchy once inflated, so a second lookup returns null
        // and the method stops here.
        if (mGuideStub == null) {
            return;
        }
        View guideRoot = mGuideStub.inflate();
        if (guideRoot == null) {
            return;
        }
        mGuideView = (RelativeLayout) guideRoot.findViewById(R.id.guide_view);
        mViewPager = (ViewPager) guideRoot.findViewById(R.id.viewPager);
        ViewListPagerAdapter adapter = new ViewListPagerAdapter();
        List<View> views = buildGuideViews();
        adapter.setViews(views);
        mViewPager.setAdapter(adapter);
        mPageIndicator = (PageIndicatorView) guideRoot.findViewById(R.id.pageIndicatorView);
        mPageIndicator.setAnimationType(AnimationType.NONE);
        mPageIndicator.setSelectedColor(getResources().getColor(R.color.orange_3));
        mPageIndicator.setUnselectedColor(getResources().getColor(R.color.gray_5));
        // One page or fewer hides the dots by giving the indicator a count of zero. For example,
        // without the float guide only page three exists, so the count is 1 and the indicator gets
        // 0. With the float guide there are 3 pages and 3 dots.
        int count = adapter.getCount();
        if (count <= 1) {
            mPageIndicator.setCount(0);
        } else {
            mPageIndicator.setCount(count);
        }
        // Only page selection matters; it keeps the indicator dot in step with the swiped page.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                mPageIndicator.setSelection(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        PrefUtils.put(getApplicationContext(), "pref_guide_float", false);//保存引导过的状态

    }

    /**
     * 构建引导界面View
     * 12为浮窗引导界面
     * 3是通知栏引导界面
     */
    private List<View> buildGuideViews() {
        List<View> views = new ArrayList<>();
        // Pages one and two are added only when GuideConditions asks for the floating-window
        // guide. Page three, the notification guide, is added whenever it inflates.
        boolean showFloatWindowGuide = GuideConditions.shouldShowFloatGuide(getApplicationContext());
        if (showFloatWindowGuide) {
            View guideView1 = View.inflate(getApplicationContext(), R.layout.guide_view_one, null);
            View guideView2 = View.inflate(getApplicationContext(), R.layout.guide_view_two, null);
            if (guideView1 != null) {
                views.add(guideView1);
            }
            if (guideView2 != null) {
                views.add(guideView2);
            }
            EventLogger.logEvent(getApplicationContext(), "show_float_guide");
        }

        View guideView3 = View.inflate(getApplicationContext(), R.layout.guide_view_three, null);
        if (guideView3 != null) {
            View tvStart = guideView3.findViewById(R.id.tv_start);
            // The start button ends the guide. It hides the whole overlay and shows the floating
            // window, then opens that window's menu after a short delay.
            tvStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventLogger.logEvent(getApplicationContext(), "click_notification_guide_start");
                    if (mGuideView != null) {
                        mGuideView.setVisibility(View.GONE);
                    }
                    FloatWindowManager.getInstance(getApplicationContext()).showFloatWindow();
                    if (mGuideView != null) {
                        // Runs 100 ms later, after showFloatWindow has returned and this click has finished.
                        // It is skipped when mGuideView is null.
                        mGuideView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                FloatWindowManager.getInstance(getApplicationContext()).switchMenu();
                            }
                        }, 100);
                    }
                }
            });
            views.add(guideView3);
        }
        if (views.size() == 1) {//只有一页view，就是通知栏
            EventLogger.logEvent(getApplicationContext(), "show_notification_guide");
        }
        return views;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RequestSDPermission(RequestSDPermission event) {
        mFromMainPage = false;
        checkStoragePermission();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RestartAppEvent(RestartAppEvent event) {
        Log.d("MainActivity", "event bus  RefreshMainPicturePage()");
        //关闭浮窗后再重启APP
        FloatWindowManager.getInstance(getApplicationContext()).dismiss();
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.putExtra("update_float", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBillingReady() {

    }

    /**
     * 支付结束回调
     */
    @Override
    public void onBillingFinished(int resultCode) {
        // The result code is not examined; every finished billing flow re-checks whether the
        // subscription screen should open.
        showSubscribeGuide();
    }

    @Override
    public void onPermissionGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            // Code 6 is the code both storage request paths use. Only the video or picture page is
            // told to refresh, so it can reload media now readable; on any other page nothing is
            // posted. The grant event is logged only when the fragment exists.
            case 6: {
                if (mMainFragment != null) {
                    switch (mMainFragment.getCurrentPage()) {
                        case VIDEO_PAGE:
                            EventBus.getDefault().post(new RefreshMainVideoPage());
                            break;
                        case PICTURE_PAGE:
                            EventBus.getDefault().post(new RefreshMainPicturePage());
                            break;
                    }
                    EventLogger.logEvent(getApplicationContext(), mFromMainPage ? "storage_main_got" : "storage_perm_whole_got");
                }
                break;
            }
        }
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> list) {
        // Worked example: a list holding sub_year sets mRemoveAds, so pref_subs_user becomes true.
        // A list holding only sr_pro_no_ads sets mOldPremium, so pref_messages_premium becomes 1
        // and pref_subs_user false. An empty list clears both flags and writes pref_subs_user
        // false, but leaves pref_messages_premium as it was.
        if (list == null || list.isEmpty()) {
            mRemoveAds = false;
            mOldPremium = false;
        } else {
            for (Purchase p : list) {
                String sku = p.getSku();
                if (sku.equals("sr_pro_no_ads")) {
                    mOldPremium = true;
                }
                if (sku.equals("sub_month") || sku.equals("sub_year")  || sku.equals("sub_month_new") || sku.equals("sub_year_new")) {
                    mRemoveAds = true;
                }
            }
        }
        Log.d("MainActivity", "mRemoveAds = " + mRemoveAds + "  mOldPremium = " + mOldPremium);
        if (mOldPremium) {
            PrefUtils.put(getApplicationContext(), "pref_messages_premium", 1);
        }
        if (mRemoveAds) {
            PrefUtils.put(getApplicationContext(), "pref_subs_user", true);
        } else {
            PrefUtils.put(getApplicationContext(), "pref_subs_user", false);
        }

        // The fragment is told about premium only when one of the flags is set, but its navigation
        // icon is cleared on every update.
        if ((mRemoveAds || mOldPremium) && mMainFragment != null) {
            mMainFragment.onPremiumPurchased();
        }
        if (mMainFragment != null) {
            mMainFragment.clearNavigationIcon();
        }

        // Runs after the preferences are written, but the subscription check itself reads
        // ProStatus.
        showSubscribeGuide();
    }

    @Override
    public void onPermissionDenied(int requestCode, List<String> perms) {
        // Every code 6 denial ends in the explanation dialog. When the system would no longer show
        // a rationale, pref_sd_key is also stored, so later checks skip the system prompt.
        switch (requestCode) {
            case 6: {
                // No rationale after a denial means the system will not ask again.
                if (!PermissionHelper.shouldShowRationale(this, perms)) {
                    PrefUtils.put(getApplicationContext(), "pref_sd_key", true);
                    EventLogger.logEvent(getApplicationContext(), mFromMainPage ? "storage_main_never_ask" : "storage_perm_whole_never_ask");
                }
                EventLogger.logEvent(getApplicationContext(), mFromMainPage ? "storage_main_refuse" : "storage_perm_whole_refuse");
                showPermissionDialog();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request code 1001 refresh the visible page in the same way as a storage
        // grant; other codes pass through.
        if (requestCode == 1001) {
            if (mMainFragment == null) {
                return;
            }
            switch (mMainFragment.getCurrentPage()) {
                case VIDEO_PAGE:
                    EventBus.getDefault().post(new RefreshMainVideoPage());
                    break;
                case PICTURE_PAGE:
                    EventBus.getDefault().post(new RefreshMainPicturePage());
                    break;
            }
        }

    }

    @Override
    public void onBackPressed() {
        // The fragment handles back first and returns true when it consumed it; otherwise the
        // activity's default handling runs.
        if (!mMainFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Window window = getWindow();
        // With the window background removed, the layout alone paints the screen.
        window.setBackgroundDrawable(null);

        boolean showSplash = false;
        boolean isAlias = false;

        int startMode = 0;
        boolean isFirstStart = false;
        PushData pushData = null;

        Intent intent = getIntent();

        // A missing extra leaves the default in place: no subscription launch, start mode 0, not a
        // first start, no push data and launch_by 1.
        if (intent != null) {
            mLaunchSub = intent.getBooleanExtra("launch_sub", false);
            startMode = intent.getIntExtra("start_mode", 0);
            isFirstStart = intent.getBooleanExtra("pref_app_start_first_time", false);
            pushData = intent.getParcelableExtra("push_data");
            mLaunchBy = intent.getIntExtra("launch_by", 1);
            isAlias = intent.getBooleanExtra("is_alias", false);
        }
        int selectedItem = 0;
        // An alias launch opens the main fragment with item 2 selected instead of item 0.
        if (isAlias) {
            selectedItem = 2;
        }
        if (mLaunchSub) {
            EventLogger.logEvent(getApplicationContext(), "launch_app");
        }
        boolean fromOtherApp = false;

        // Set before the billing manager and helpers are created, so code they trigger can already
        // reach this activity through getInstance.
        sInstance = this;
        mBillingManager = new BillingManager(this, this);
        ProStatus.update(getApplicationContext());

        initHelper();

        // The check's result is stored on every launch, so pref_has_new_version_code also returns
        // to false once no newer version is found.
        boolean showUpdateDialog = VersionChecker.checkNewVersion(getApplicationContext());
        if (showUpdateDialog) {
            VersionChecker.showUpdateDialog(this);
        }
        PrefUtils.put(getApplicationContext(), "pref_has_new_version_code", showUpdateDialog);

        boolean showUpdateInfo = VersionChecker.isShowWhatsNew(this);
        // The what's-new flag is cleared before the notes are shown. Both this path and a push
        // window count as fromOtherApp, which suppresses the splash.
        if (showUpdateInfo) {
            PrefUtils.put(this, "VersionChecker_show_whats_new", false);
            showReleaseNotes();
            fromOtherApp = true;
        }
        if (pushData != null) {
            PushUtils.showPushWindow(getApplicationContext(), pushData);
            fromOtherApp = true;
        }
        ProStatus.update(getApplicationContext());
        boolean showScreenshot = ProStatus.isPremium(this);

        //show floating window
        boolean canDraw = PermissionHelper.canDrawOverlays(this);
        // The floating window is shown here only after the guide has run once; on the first launch
        // the guide's start button shows it instead. A live YouTube stream takes the live float in
        // place of the recorder float.
        if (canDraw && !(boolean) PrefUtils.get(getApplicationContext(), "pref_guide_float", true)) {
            if (YoutubeManager.getInstance(getApplicationContext()).isLiving()) {
                YoutubeManager.getInstance(getApplicationContext()).showLiveFloat();
            }else {
                FloatWindowManager.getInstance(getApplicationContext()).showFloatWindow();
            }
        }
        showGuideOverlay();

        // Example: a non-premium user starting normally, with start mode 0, not a first start, no
        // push and no what's-new, gets the splash. Any premium status, push, what's-new, non-zero
        // start mode or first start turns it off.
        if (showScreenshot || fromOtherApp || startMode != 0 || isFirstStart) {
            showSplash = false;
        } else {
            showSplash = true;
        }
        showMainFragment(showSplash, selectedItem);

        registerEventBus();

        // onCreate already runs on the UI thread, and runOnUiThread runs its task at once in that
        // case. The service start and storage check therefore happen before onCreate returns.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.startRecordService();
                MainActivity.this.checkStoragePermission();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated; returning true still lets the menu be displayed.
        return true;
    }

    @Override
    protected void onDestroy() {
        // The video engine is released only when the audio and storage permissions are held.
        if (PermissionHelper.hasPermissions(getApplicationContext(), PermissionHelper.RECORD_AUDIO_STORAGE_PERMISSIONS)) {
            EditorUtils.release();
        }
        // The engine release comes before super.onDestroy, while the rest of the cleanup follows
        // it.
        super.onDestroy();
        clearFragment();
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        if (sInstance == this) {
            sInstance = null;
        }
        if (mViewPager != null) {
            mViewPager.clearOnPageChangeListeners();
        }
        unregisterEventBus();
        // The key listener is cleared and the dialog dismissed, because a dialog still showing
        // when its activity is destroyed leaks its window.
        if (mPermissionDialog != null) {
            mPermissionDialog.setOnKeyListener(null);
            mPermissionDialog.dismiss();
            mPermissionDialog = null;
        }
        mFromMainPage = true;
        // These shared singletons are cleared when the activity is destroyed and no newer one
        // holds its place.
        if (sInstance == null) {
            TimelineData.instance().clear();
            BackupData.instance().clear();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls see this intent rather than the original launch
        // intent.
        super.onNewIntent(intent);
        Log.d("MainActivity", "onNewIntent()   intent = " + intent);
        setIntent(intent);
        if (intent == null) {
            return;
        }
        // selected_setting takes priority and opens the settings page; otherwise an alias launch
        // selects page 2 and any other launch page 0. Nothing changes when the fragment is null.
        if (intent.getBooleanExtra("selected_setting", false) && mMainFragment != null) {
            mMainFragment.selectSettingPage();
            return;
        }
        if (mMainFragment != null) {
            mMainFragment.selectPage(intent.getBooleanExtra("is_alias", false) ? 2 : 0);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper is given this activity as the callback, so the answer arrives in
        // onPermissionGranted or onPermissionDenied with the same request code.
        PermissionHelper.dispatchPermissionResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
