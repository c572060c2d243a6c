/*
 * Shows a splash screen that waits for a preloaded native ad, displays it with a skip countdown,
 * and then hands control back to the host activity. A handler on the fragment's own looper ticks
 * once a second from initViews. Each tick calls tryShowAd, which either takes a ready ad from the
 * shared VideoNativeAdManager or ends the splash when a time cap is hit. showAd renders the ad
 * into adContainer and starts a java.util.Timer; its CountdownTask posts label updates back
 * through the same handler. Every exit calls host.onSplashFinished; all but the ad-click path
 * first check skipEnabled.
 */
package screen.recorder.modules.main;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mopub.nativeads.NativeAd;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import screen.recorder.R;
import screen.recorder.common.util.ProStatus;
import screen.recorder.modules.BaseActivity;
import screen.recorder.modules.BaseFragment;
import screen.recorder.utils.StatusBarUtil;

public class SplashAdFragment extends BaseFragment {

    private RelativeLayout splashContainer;
    private FrameLayout adContainer;
    private TextView skipButton;

    private VideoNativeAdManager adManager;
    private NativeAd nativeAd;
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds the fragment; countdown runnables are posted here too, which keeps view work off
     * the Timer thread.
     */
    private Handler handler = new SplashHandler(this);
    private int elapsedSeconds; // ticks of the one-second handler loop
    /**
     * Seconds left on the skip label, decremented on the main thread as each label is shown; once
     * it reaches 0 the next timer tick finishes the splash.
     */
    private int countdown = 5;
    private Timer countdownTimer;
    private BaseActivity host;
    private boolean adShown;
    /**
     * Raised in onCreate and lowered in onDestroy, so skip, timeout and countdown callbacks that
     * arrive after destruction do nothing.
     */
    private boolean skipEnabled = false;

    public static SplashAdFragment newInstance() {
        Bundle args = new Bundle();

        SplashAdFragment fragment = new SplashAdFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ad_splash_layout;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        this.splashContainer = rootView.findViewById(R.id.ad_splash_container);
        this.adContainer = rootView.findViewById(R.id.ad_splash_ad_container);
        this.skipButton = rootView.findViewById(R.id.splash_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (skipEnabled) {
                    try {
                        host.onSplashFinished();
                    } catch (Exception e) {
                        Log.w("AdSplashFragment", " Exception in skip action: " + e.getMessage());
                    }
                }
            }
        });
        // Starts the polling loop; the first ad check happens one second after the views exist.
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // host is only set here, after onCreate, which is why CountdownTask checks it for null
        // before using it.
        host = (BaseActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.skipEnabled = true;
        this.adManager = VideoNativeAdManager.getInstance(getContext());
        // The move transition pairs with the "ad_image" transition name that showAd assigns, and
        // is only set on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition transition = TransitionInflater.from(this.getContext())
                    .inflateTransition(android.R.transition.move);
            setSharedElementEnterTransition(transition);
        }
    }

    private void onAdViewReady(View adView) {
    }

    /**
     * The first tick sets elapsedSeconds to 1. With no ad shown, the seventh tick (elapsedSeconds
     * 7) ends the splash. Once an ad is shown, the sixteenth tick ends it. It returns true when an
     * ad was taken from the manager on this tick.
     */
    private synchronized boolean tryShowAd() {
        elapsedSeconds++;
        if ((elapsedSeconds > 6 && !adShown)
                || (elapsedSeconds > 15 && adShown)) {
            if(skipEnabled){
                try {
                    host.onSplashFinished();
                } catch (Exception e) {
                    Log.w("AdSplashFragment", " Exception in skip action: " + e.getMessage());
                }
            }
            return false;
        }
        // This runs on every tick, even after an ad is on screen; a later ad only replaces the
        // field and is not rendered, because adShown is already true.
        this.nativeAd = adManager.takeReadyAd();
        if (nativeAd != null) {
            if (!adShown) {
                showAd();
            }
            return true;
        } else {
            return false;
        }
    }

    private synchronized void showAd() {
        // Pro users return here with adShown still false, so the seven-tick cap in tryShowAd ends
        // the splash.
        if (ProStatus.isPro(getContext())) {
            return;
        }
        // This clears the pending tick, but handleMessage reposts one after tryShowAd returns, so
        // ticks continue and the 15-tick cap still applies once the ad is shown.
        handler.removeMessages(0);
        adContainer.removeAllViews();

        View validView = nativeAd.createAdView(getContext(), null);
        // If no view can be built, adShown stays false and the next tick tries again with a newly
        // taken ad.
        if (validView == null) {
            return;
        }
        onAdViewReady(validView);
        nativeAd.renderAdView(validView);
        nativeAd.prepare(validView);
        nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
            @Override
            public void onClick(View view) {
                // Clears the manager's ready ad and starts a fresh load with the application
                // context before leaving, so the next splash has a new ad.
                adManager.setReadyAd(null);

                if (host != null) {
                    adManager.loadAd(host.getApplicationContext());
                    host.onSplashFinished();
                }
            }

            @Override
            public void onImpression(View view) {
            }

            @Override
            public void setSwipe(boolean swipe) {
            }
        });
        adContainer.addView(validView);
        adShown = true;

        // Cancelling any earlier timer keeps a single countdown running.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        // A delay of 0 shows the first label at once; later runs follow every 1000 ms on the
        // Timer's own thread.
        countdownTimer.schedule(new CountdownTask(), 0, 1000);

        // The rendered ad layout must contain R.id.ad_image, or findViewById returns null here.
        adContainer.findViewById(R.id.ad_image).setTransitionName("ad_image");
        splashContainer.findViewById(R.id.ad_splash_btm_container)
                .setBackgroundColor(getResources().getColor(R.color.splash_ad_bg_color));

        StatusBarUtil.setStatusBarColor(getActivity(), getResources().getColor(R.color.white));
    }

    @Override
    public void onDestroy() {
        // Stops the timer and drops every queued tick and posted runnable before the fragment goes
        // away.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        this.skipEnabled = false;
    }

    private class SplashHandler extends Handler {
        private WeakReference<SplashAdFragment> fragmentRef;

        public SplashHandler(SplashAdFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // The fragment is reached through a weak reference; once it has been cleared, the loop
            // stops because no next message is sent.
            final SplashAdFragment adFragment = fragmentRef.get();
            if (adFragment == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    adFragment.tryShowAd();
                    sendEmptyMessageDelayed(0, 1000);
                    break;
            }
        }
    }

    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            if (host == null) {
                return;
            }
            // At zero, each later timer run posts another finish call until onDestroy cancels the
            // timer.
            if (countdown <= 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (skipEnabled) {
                            try {
                                host.onSplashFinished();
                            } catch (Exception e) {
                                Log.w("AdSplashFragment", " Exception in skip action: " + e.getMessage());
                            }
                        }
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With post-decrement the label shows the current value first: the first
                        // run shows 5 and leaves countdown at 4, the fifth shows 1 and leaves 0,
                        // and the sixth finishes.
                        skipButton.setText(getString(R.string.splash_skip_time, countdown-- + ""));
                        updateSkipText();
                        skipButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        private void updateSkipText() {
            SpannableStringBuilder sb = new SpannableStringBuilder(skipButton.getText().toString());
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_color_des));
            // Colors the single character at offsets 3 to 4 of the formatted label. Which
            // character that is depends on the string resource, and a label shorter than four
            // characters makes setSpan throw.
            sb.setSpan(foregroundColorSpan, 3, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            skipButton.setText(sb);
        }
    }
}
