/*
 * Shows a subscription offer with a monthly and a yearly plan, starts a purchase for the chosen
 * plan through BillingManager and reacts to the billing callbacks it gets back. Taps update shared
 * state (selectedSku, previousSku, fromMainPage, purchaseStarted). The callbacks
 * onPurchasesUpdated and onBillingFinished read that state to choose between a success view, a
 * failure dialog or a confirmation dialog. Nearly every step also sends an analytics event whose
 * name is built from the entry source passed in the launching intent, the plan and whether the
 * purchase began from the main page or from the cancel dialog. onCreate must create the
 * BillingManager before initViews, and onDestroy releases it together with all listeners and the
 * looping shake animation.
 */
package screen.recorder.common.billing.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import screen.recorder.Thirdparty.markbtn.CommonMaskView;
import screen.recorder.common.util.EventLogger;
import screen.recorder.common.util.ProStatus;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.modules.event.FinishRecordResultPageEvent;
import screen.recorder.modules.event.RestartAppEvent;
import screen.recorder.modules.main.MainActivity;
import me.drakeet.support.toast.ToastCompat;

/**
 * One instance is the click listener for every tappable view and the BillingManager callback, so
 * all UI and billing events arrive on the same object and share its fields.
 */
public class BillingActivity extends AppCompatActivity implements View.OnClickListener, BillingManager.BillingCallback {

    /**
     * Created in onCreate with this activity as the callback, and released through destroy() in
     * clearListeners.
     */
    private BillingManager billingHelper;
    private View subView;
    /**
     * Set when the purchase list holds "sr_pro_no_ads". It blocks new purchases in requestPurchase
     * and swaps the success and confirm texts for the old-user tip.
     */
    private boolean oldPremium;
    /**
     * Set when the purchase list holds any of the four subscription SKUs; onPurchasesUpdated then
     * stores "pref_subs_user" as true.
     */
    private boolean removeAds;
    /**
     * Both stay null until showSuccessView inflates the stub for the first time.
     */
    private View successView;
    private ViewStub successStub;
    /**
     * SKU of the last matching purchase seen in onPurchasesUpdated, or empty. It picks the success
     * text and becomes previousSku when the user picks a different plan.
     */
    private String purchasedSku = "";
    private View monthLayout;
    private TextView monthText;
    private ImageView monthMarks;
    private View yearLayout;
    private ImageView yearMarks;
    private ImageView closeButton;
    private TextView yearText;
    private CommonMaskView maskView;
    private ImageView backButton;
    private View maskLayout;
    private TextView continueText;
    /**
     * Plan the next purchase targets. initViews and the dialog's try button both set
     * "sub_year_new"; the two plan rows switch it.
     */
    private String selectedSku = "";
    /**
     * Subscription being replaced. When non-empty, requestPurchase passes it in the old-SKU list
     * so the purchase replaces it instead of starting a fresh one.
     */
    private String previousSku = "";
    /**
     * True only while a purchase this screen started is in progress. The billing callbacks log
     * success or failure only when it is set, so results that arrive without a user action are not
     * counted as conversions.
     */
    private boolean purchaseStarted;
    /**
     * Tells whether the current purchase came from the continue button (true) or from the cancel
     * dialog (false). It is passed as the complete flag that picks the "com" or "dlg" event names.
     */
    private boolean fromMainPage = true;
    /**
     * Built lazily on the first close tap and reused afterwards, so its listeners are attached
     * only once.
     */
    private AlertDialog cancelDialog;
    /**
     * Suffix source for most event names. initViews overwrites it with the "extra_from" extra
     * whenever an intent exists, so a missing extra leaves it null; then only the generic events
     * fire.
     */
    private String entrySource = "app_guide";
    /**
     * From "extra_is_sub". When true, purchases that this screen did not start show the success
     * view without the restart confirmation.
     */
    private boolean isSub;
    private TextView yearDesc;
    private TextView successText;
    /**
     * Null when the user was already premium or subscribed at start, because startShake returns
     * null then.
     */
    private AnimatorSet shakeAnimatorSet;

    /**
     * Shakes the given view sideways in an endless loop and returns the set so cancelAnimation can
     * stop it. Premium or subscribed users get no animation and a null result.
     */
    private AnimatorSet startShake(final View v) {
        if (ProStatus.isPremium(getApplicationContext())
                || ProStatus.isSubscribed(getApplicationContext())) {
            return null;
        }

        final AnimatorSet animatorSet = new AnimatorSet();
        // The eight keyframes are spread evenly over the duration, so each of the seven segments
        // takes about 1000 / 7 ≈ 143 ms. The swing shrinks from 25 to 15 to 6 pixels and ends back
        // at 0, so each cycle leaves the view where it began.
        final ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(v, "translationX", 0, 25, -25, 15, -15, 6, -6, 0);
        animatorSet.playTogether(translationAnimator);
        // Restarting from onAnimationEnd makes the loop endless. Each start() waits the 500 ms
        // start delay again, so one full cycle lasts about 1.5 s.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animatorSet.start();
            }
        });
        animatorSet.setDuration(1000);
        animatorSet.setStartDelay(500);
        animatorSet.start();

        return animatorSet;
    }

    /**
     * Records that the offer page was shown: one event specific to the entry source, then the
     * generic "sub_page_show". An unknown or null source logs only the generic event, and premium
     * or subscribed users log nothing.
     */
    private void logShowEvent(String entrySource) {
        if (ProStatus.isPremium(getApplicationContext())
                || ProStatus.isSubscribed(getApplicationContext())) {
            return;
        }

        if (TextUtils.equals(entrySource, "app_guide")) {
            EventLogger.logEvent(getApplicationContext(), "sub_show_guide");
        } else if (TextUtils.equals(entrySource, "tool_bar")) {
            EventLogger.logEvent(getApplicationContext(), "sub_show_bar");
        } else if (TextUtils.equals(entrySource, "remove_ads")) {
            EventLogger.logEvent(getApplicationContext(), "sub_show_remove_ads");
        } else if (TextUtils.equals(entrySource, "video_bottom")) {
            EventLogger.logEvent(getApplicationContext(), "sub_show_video_bottom");
        } else if (TextUtils.equals(entrySource, "resolution_1080p")) {
            EventLogger.logEvent(getApplicationContext(), "sub_show_resolution");
        } else if (TextUtils.equals(entrySource, "record_result")) {
            EventLogger.logEvent(getApplicationContext(), "sub_show_record_result");
        } else if (TextUtils.equals(entrySource, "video_edit")) {
            EventLogger.logEvent(getApplicationContext(), "sub_show_video_edit");
        } else if (TextUtils.equals(entrySource, "day_once_start_record")) {
            EventLogger.logEvent(getApplicationContext(), "sub_show_day_once_sr");
        }

        EventLogger.logEvent(getApplicationContext(), "sub_page_show");
    }

    /**
     * Logs a continue tap for the selected plan: one per-source event, then a per-plan total. A
     * SKU other than the two new plans logs nothing. The SKU must be non-null, because a switch on
     * a null String throws NullPointerException.
     */
    private void logContinueClick(String entrySource, String sku) {
        switch (sku) {
            case "sub_month_new": {
                if (TextUtils.equals(entrySource, "app_guide")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_continue_guide");
                } else if (TextUtils.equals(entrySource, "tool_bar")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_continue_bar");
                } else if (TextUtils.equals(entrySource, "remove_ads")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_continue_remove_ads");
                } else if (TextUtils.equals(entrySource, "video_bottom")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_continue_video_bottom");
                } else if (TextUtils.equals(entrySource, "resolution_1080p")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_continue_resolution");
                } else if (TextUtils.equals(entrySource, "record_result")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_continue_record_result");
                } else if (TextUtils.equals(entrySource, "video_edit")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_continue_video_edit");
                } else if (TextUtils.equals(entrySource, "day_once_start_record")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_continue_day_once_sr");
                }
                EventLogger.logEvent(getApplicationContext(), "sub_mon_continue_click");
                break;
            }
            case "sub_year_new":
                if (TextUtils.equals(entrySource, "app_guide")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_year_continue_guide");
                } else if (TextUtils.equals(entrySource, "tool_bar")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_year_continue_bar");
                } else if (TextUtils.equals(entrySource, "remove_ads")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_year_continue_remove_ads");
                } else if (TextUtils.equals(entrySource, "video_bottom")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_year_continue_video_bottom");
                } else if (TextUtils.equals(entrySource, "resolution_1080p")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_year_continue_resolution");
                } else if (TextUtils.equals(entrySource, "record_result")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_year_continue_record_result");
                } else if (TextUtils.equals(entrySource, "video_edit")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_year_continue_video_edit");
                } else if (TextUtils.equals(entrySource, "day_once_start_record")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_year_continue_day_once_sr");
                }
                EventLogger.logEvent(getApplicationContext(), "sub_year_continue_click");
                break;
        }
    }

    /**
     * Logs a successful purchase. The monthly branch ignores complete; the yearly branch uses it
     * to choose the "com" or "dlg" event names. Both branches share the "pref_sub_success" flag,
     * so the detailed success event with page-show count and first-use time is sent at most once
     * per install, whichever plan succeeds first.
     */
    private void logSuccess(String entrySource, String sku, boolean complete) {
        switch (sku) {
            case "sub_month_new": {
                if (TextUtils.equals(entrySource, "app_guide")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_suc_com_guide");
                } else if (TextUtils.equals(entrySource, "tool_bar")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_suc_com_bar");
                } else if (TextUtils.equals(entrySource, "remove_ads")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_suc_com_remove_ads");
                } else if (TextUtils.equals(entrySource, "video_bottom")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_suc_com_video_bottom");
                } else if (TextUtils.equals(entrySource, "resolution_1080p")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_suc_com_resolution");
                } else if (TextUtils.equals(entrySource, "record_result")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_suc_com_record_result");
                } else if (TextUtils.equals(entrySource, "video_edit")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_suc_com_video_edit");
                } else if (TextUtils.equals(entrySource, "day_once_start_record")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_suc_com_day_once_sr");
                }

                // The flag is written before the values are read and logged. A later success of
                // either plan therefore takes the else branch and logs the plain event.
                boolean hasSuc = (boolean) PrefUtils.get(getApplicationContext(), "pref_sub_success", false);
                if (!hasSuc) {
                    try {
                        PrefUtils.put(getApplicationContext(),
                                "pref_sub_success", true);

                        // The count only grows while no success is stored (see initViews). If the
                        // page is opened three times and the third visit ends in a purchase, the
                        // parameter is 3.
                        int count = (int) PrefUtils.get(getApplicationContext(),
                                "pref_int_show_sub_page_count", 0);

                        long firstTime = (long) PrefUtils.get(getApplicationContext(),
                                "pref_long_first_time_for_sub", 0L);

                        Bundle params = new Bundle();
                        params.putInt("show_sub_page_count", count);
                        params.putLong("sub_success_use_time", firstTime);
                        EventLogger.logEvent(getApplicationContext(), "sub_mon_success", params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_success");
                }

                break;
            }
            // For the yearly plan each entry source has a pair of events. For example, source
            // "tool_bar" with complete false logs "sub_year_suc_dlg_bar" and then
            // "sub_year_dlg_success".
            case "sub_year_new": {
                if (TextUtils.equals(entrySource, "app_guide")) {
                    if (complete) {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_suc_com_guide");
                    } else {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_suc_dlg_guide");
                    }
                } else if (TextUtils.equals(entrySource, "tool_bar")) {
                    if (complete) {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_suc_com_bar");
                    } else {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_suc_dlg_bar");
                    }
                } else if (TextUtils.equals(entrySource, "remove_ads")) {
                    if (complete) {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_suc_com_remove_ads");
                    } else {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_suc_dlg_remove_ads");
                    }
                } else if (TextUtils.equals(entrySource, "video_bottom")) {
                    if (complete) {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_suc_com_video_bottom");
                    } else {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_suc_dlg_video_bottom");
                    }
                } else if (TextUtils.equals(entrySource, "resolution_1080p")) {
                    if (complete) {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_suc_com_resolution");
                    } else {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_suc_dlg_resolution");
                    }
                } else if (TextUtils.equals(entrySource, "record_result")) {
                    if (complete) {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_suc_com_record_result");
                    } else {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_suc_dlg_record_result");
                    }
                } else if (TextUtils.equals(entrySource, "video_edit")) {
                    if (complete) {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_suc_com_video_edit");
                    } else {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_suc_dlg_video_edit");
                    }
                } else if (TextUtils.equals(entrySource, "day_once_start_record")) {
                    if (complete) {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_suc_com_day_once_sr");
                    } else {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_suc_dlg_day_once_sr");
                    }
                }

                // The total is split by purchase path as well, unlike the monthly plan, which has
                // a single total.
                if (complete) {
                    EventLogger.logEvent(getApplicationContext(), "sub_year_com_success");
                }
                else {
                    EventLogger.logEvent(getApplicationContext(), "sub_year_dlg_success");
                }

                // Same once-only detailed event as in the monthly branch, under the yearly event
                // name.
                boolean hasSuc = (boolean) PrefUtils.get(getApplicationContext(), "pref_sub_success", false);

                if (!hasSuc) {
                    try {
                        PrefUtils.put(getApplicationContext(),
                                "pref_sub_success", true);

                        int count = (int) PrefUtils.get(getApplicationContext(),
                                "pref_int_show_sub_page_count", 0);

                        long firstTime = (long) PrefUtils.get(getApplicationContext(),
                                "pref_long_first_time_for_sub", 0L);

                        Bundle params = new Bundle();
                        params.putInt("show_sub_page_count", count);
                        params.putLong("sub_success_use_time", firstTime);
                        EventLogger.logEvent(getApplicationContext(), "sub_year_success", params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    EventLogger.logEvent(getApplicationContext(), "sub_year_success");
                }

                break;
            }
        }
    }

    /**
     * Logs a failed purchase. The billing result rides as "fail_reason" only on the per-source
     * failure events, and a result of 1 adds cancel events.
     */
    private void logFailure(String entrySource, String sku, boolean complete, int reason) {
        Bundle bundle = new Bundle();
        bundle.putInt("fail_reason", reason);

        // Yearly example: source "tool_bar", dialog path (complete false), reason 1 gives five
        // events: "sub_year_fail_dlg_bar", "sub_year_cancel_dlg_bar", "sub_year_sum_cancel_dlg",
        // "sub_year_failed_dlg" and "sub_year_failed". The monthly branch ignores complete.
        switch (sku) {
            case "sub_month_new": {
                if (TextUtils.equals(entrySource, "app_guide")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_fail_com_guide", bundle);
                    if (reason == 1) {
                        EventLogger.logEvent(getApplicationContext(), "sub_mon_cancel_com_guide");
                    }
                } else if (TextUtils.equals(entrySource, "tool_bar")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_fail_com_bar", bundle);
                    if (reason == 1) {
                        EventLogger.logEvent(getApplicationContext(), "sub_mon_cancel_com_bar");
                    }
                } else if (TextUtils.equals(entrySource, "remove_ads")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_fail_com_remove_ads", bundle);
                    if (reason == 1) {
                        EventLogger.logEvent(getApplicationContext(), "sub_mon_cancel_com_remove_ads");
                    }
                } else if (TextUtils.equals(entrySource, "video_bottom")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_fail_com_video_bottom", bundle);
                    if (reason == 1) {
                        EventLogger.logEvent(getApplicationContext(), "sub_mon_cancel_com_video_bottom");
                    }
                } else if (TextUtils.equals(entrySource, "resolution_1080p")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_fail_com_resolution", bundle);
                    if (reason == 1) {
                        EventLogger.logEvent(getApplicationContext(), "sub_mon_cancel_com_resolution");
                    }
                } else if (TextUtils.equals(entrySource, "record_result")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_fail_com_record_result", bundle);
                    if (reason == 1) {
                        EventLogger.logEvent(getApplicationContext(), "sub_mon_cancel_com_record_result");
                    }
                } else if (TextUtils.equals(entrySource, "video_edit")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_fail_com_video_edit", bundle);
                    if (reason == 1) {
                        EventLogger.logEvent(getApplicationContext(), "sub_mon_cancel_com_video_edit");
                    }
                } else if (TextUtils.equals(entrySource, "day_once_start_record")) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_fail_com_day_once_sr", bundle);
                    if (reason == 1) {
                        EventLogger.logEvent(getApplicationContext(), "sub_mon_cancel_com_day_once_sr");
                    }
                }

                // Monthly totals are logged whatever the source; the cancel total is added only
                // for reason 1.
                EventLogger.logEvent(getApplicationContext(), "sub_mon_failed");

                if (reason == 1) {
                    EventLogger.logEvent(getApplicationContext(), "sub_mon_sum_cancel");
                }

                break;
            }
            case "sub_year_new": {
                if (TextUtils.equals(entrySource, "app_guide")) {
                    if (complete) {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_fail_com_guide", bundle);
                    } else {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_fail_dlg_guide", bundle);
                    }
                    if (reason == 1) {
                        if (complete) {
                            EventLogger.logEvent(getApplicationContext(), "sub_year_cancel_com_guide");
                        } else {
                            EventLogger.logEvent(getApplicationContext(), "sub_year_cancel_dlg_guide");
                        }
                    }
                } else if (TextUtils.equals(entrySource, "tool_bar")) {
                    if (complete) {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_fail_com_bar", bundle);
                    } else {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_fail_dlg_bar", bundle);
                    }

                    if (reason == 1) {
                        if (complete) {
                            EventLogger.logEvent(getApplicationContext(), "sub_year_cancel_com_bar");
                        } else {
                            EventLogger.logEvent(getApplicationContext(), "sub_year_cancel_dlg_bar");
                        }
                    }
                } else if (TextUtils.equals(entrySource, "remove_ads")) {
                    if (complete) {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_fail_com_remove_ads", bundle);
                    } else {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_fail_dlg_remove_ads", bundle);
                    }

                    if (reason == 1) {
                        if (complete) {
                            EventLogger.logEvent(getApplicationContext(), "sub_year_cancel_com_remove_ads");
                        } else {
                            EventLogger.logEvent(getApplicationContext(), "sub_year_cancel_dlg_remove_ads");
                        }
                    }
                } else if (TextUtils.equals(entrySource, "video_bottom")) {
                    if (complete) {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_fail_com_video_bottom", bundle);
                    } else {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_fail_dlg_video_bottom", bundle);
                    }

                    if (reason == 1) {
                        if (complete) {
                            EventLogger.logEvent(getApplicationContext(), "sub_year_cancel_com_video_bottom");
                        } else {
                            EventLogger.logEvent(getApplicationContext(), "sub_year_cancel_dlg_video_bottom");
                        }
                    }
                } else if (TextUtils.equals(entrySource, "resolution_1080p")) {
                    if (complete) {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_fail_com_resolution", bundle);
                    } else {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_fail_dlg_resolution", bundle);
                    }

                    if (reason == 1) {
                        if (complete) {
                            EventLogger.logEvent(getApplicationContext(), "sub_year_cancel_com_resolution");
                        } else {
                            EventLogger.logEvent(getApplicationContext(), "sub_year_cancel_dlg_resolution");
                        }
                    }
                } else if (TextUtils.equals(entrySource, "record_result")) {
                    if (complete) {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_fail_com_record_result", bundle);
                    } else {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_fail_dlg_record_result", bundle);
                    }

                    if (reason == 1) {
                        if (complete) {
                            EventLogger.logEvent(getApplicationContext(), "sub_year_cancel_com_record_result");
                        } else {
                            EventLogger.logEvent(getApplicationContext(), "sub_year_cancel_dlg_record_result");
                        }
                    }
                } else if (TextUtils.equals(entrySource, "video_edit")) {
                    if (complete) {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_fail_com_video_edit", bundle);
                    } else {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_fail_dlg_video_edit", bundle);
                    }

                    if (reason == 1) {
                        if (complete) {
                            EventLogger.logEvent(getApplicationContext(), "sub_year_cancel_com_video_edit");
                        } else {
                            EventLogger.logEvent(getApplicationContext(), "sub_year_cancel_dlg_video_edit");
                        }
                    }
                } else if (TextUtils.equals(entrySource, "day_once_start_record")) {
                    if (complete) {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_fail_com_day_once_sr", bundle);
                    } else {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_fail_dlg_day_once_sr", bundle);
                    }

                    if (reason == 1) {
                        if (complete) {
                            EventLogger.logEvent(getApplicationContext(), "sub_year_cancel_com_day_once_sr");
                        } else {
                            EventLogger.logEvent(getApplicationContext(), "sub_year_cancel_dlg_day_once_sr");
                        }
                    }
                }


                // These totals also fire for an unknown source, because they sit outside the
                // per-source chain.
                if (reason == 1) {
                    if (complete) {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_sum_cancel_com");
                    } else {
                        EventLogger.logEvent(getApplicationContext(), "sub_year_sum_cancel_dlg");
                    }
                }
                if (complete) {
                    EventLogger.logEvent(getApplicationContext(), "sub_year_failed_com");
                }
                else {
                    EventLogger.logEvent(getApplicationContext(), "sub_year_failed_dlg");
                }

                EventLogger.logEvent(getApplicationContext(), "sub_year_failed");
                break;
            }
        }
    }

    /**
     * Reads the launch extras, wires the click listeners, selects the yearly plan, logs the page
     * view and starts the shake. refreshPlanUi is not called here, so the first highlight comes
     * from the layout.
     */
    private void initViews() {
        Intent intent = getIntent();
        if (null != intent) {
            entrySource = intent.getStringExtra("extra_from");
            isSub = intent.getBooleanExtra("extra_is_sub", false);
        }

        // Starts false so that purchases reported while the page loads are not logged as successes
        // of this visit.
        purchaseStarted = false;

        // monthly part
        subView = findViewById(R.id.rl_sub_view);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        closeButton.setOnClickListener(this);
        monthLayout = findViewById(R.id.rl_month);
        monthLayout.setOnClickListener(this);
        monthMarks = (ImageView) findViewById(R.id.iv_sub_month_marks);
        monthText = (TextView) findViewById(R.id.tv_sub_month);

        // yearly part
        yearLayout = findViewById(R.id.rl_year_sub);
        yearLayout.setOnClickListener(this);
        yearMarks = (ImageView) findViewById(R.id.iv_sub_year_marks);
        yearText = (TextView) findViewById(R.id.tv_sub_year);
        yearDesc = (TextView) findViewById(R.id.tv_sub_year_des);

        // bottom button
        maskLayout = findViewById(R.id.fl_mask);
        // The mask view, not the surrounding layout, takes the continue click. onClick therefore
        // switches on R.id.mask_view.
        maskView = (CommonMaskView) maskLayout.findViewById(R.id.mask_view);
        maskView.setOnClickListener(this);
        maskView.setBackground(getResources().getDrawable(R.drawable.common_btn_2r_selector));

        continueText = (TextView) maskLayout.findViewById(R.id.tv_btn);

        // Set before logShowEvent and startShake, so a continue tap right after opening buys the
        // yearly plan.
        selectedSku = "sub_year_new";
        logShowEvent(entrySource);

        // The whole button frame shakes, which is why cancelAnimation clears maskLayout.
        shakeAnimatorSet = startShake(maskLayout);

        // Counts page views only until the first success, which keeps the count logged in
        // logSuccess fixed from then on.
        boolean hasSuc = (boolean) PrefUtils.get(getApplicationContext(), "pref_sub_success", false);
        if (!hasSuc) {
            int count = (int) PrefUtils.get(getApplicationContext(),
                    "pref_int_show_sub_page_count", 0);
            count++;
            PrefUtils.put(getApplicationContext(),
                    "pref_int_show_sub_page_count", count);
        }
    }

    /**
     * Logs a tap on the cancel dialog's try button: a per-source event, then the generic
     * "sub_year_click_dlg".
     */
    private void logYearDlgClick(String entrySource) {
        if (TextUtils.equals(entrySource, "app_guide")) {
            EventLogger.logEvent(getApplicationContext(), "sub_year_dlg_guide");
        } else if (TextUtils.equals(entrySource, "tool_bar")) {
            EventLogger.logEvent(getApplicationContext(), "sub_year_dlg_bar");
        } else if (TextUtils.equals(entrySource, "remove_ads")) {
            EventLogger.logEvent(getApplicationContext(), "sub_year_dlg_remove_ads");
        } else if (TextUtils.equals(entrySource, "video_bottom")) {
            EventLogger.logEvent(getApplicationContext(), "sub_year_dlg_video_bottom");
        } else if (TextUtils.equals(entrySource, "resolution_1080p")) {
            EventLogger.logEvent(getApplicationContext(), "sub_year_dlg_resolution");
        } else if (TextUtils.equals(entrySource, "record_result")) {
            EventLogger.logEvent(getApplicationContext(), "sub_year_dlg_record_result");
        } else if (TextUtils.equals(entrySource, "video_edit")) {
            EventLogger.logEvent(getApplicationContext(), "sub_year_dlg_video_edit");
        } else if (TextUtils.equals(entrySource, "day_once_start_record")) {
            EventLogger.logEvent(getApplicationContext(), "sub_year_dlg_day_once_sr");
        }

        EventLogger.logEvent(getApplicationContext(), "sub_year_click_dlg");
    }

    /**
     * Highlights the selected plan in orange, greys the other and sets the continue label to
     * match. The year description is visible only while the yearly plan is chosen. Any other
     * selectedSku leaves the views as they are.
     */
    private void refreshPlanUi() {
        if (TextUtils.equals("sub_month_new", selectedSku)) {
            monthLayout.setBackgroundResource(R.drawable.orange_edge_bg);
            monthMarks.setImageResource(R.drawable.orange_dot);
            monthText.setTextColor(getResources().getColor(R.color.md_black_0));

            yearLayout.setBackgroundResource(R.drawable.gray_edge_bg);
            yearMarks.setImageResource(R.drawable.gray1_dot);
            yearText.setTextColor(getResources().getColor(R.color.gray_4));
            yearDesc.setVisibility(View.GONE);

            continueText.setText(getString(R.string.sub_continue_mon));
        } else if (TextUtils.equals("sub_year_new", selectedSku)) {
            monthLayout.setBackgroundResource(R.drawable.gray_edge_bg);
            monthMarks.setImageResource(R.drawable.gray1_dot);
            monthText.setTextColor(getResources().getColor(R.color.gray_4));

            yearLayout.setBackgroundResource(R.drawable.orange_edge_bg);
            yearMarks.setImageResource(R.drawable.orange_dot);
            yearText.setTextColor(getResources().getColor(R.color.md_black_0));
            yearDesc.setVisibility(View.VISIBLE);

            continueText.setText(getString(R.string.sub_continue_year));
        }
    }

    /**
     * Logs each time the cancel dialog is shown: a per-source event, then "sub_show_dlg".
     */
    private void logShowDialog(String entrySource) {
        if (TextUtils.equals(entrySource, "app_guide")) {
            EventLogger.logEvent(getApplicationContext(), "sub_show_dlg_guide");
        } else if (TextUtils.equals(entrySource, "tool_bar")) {
            EventLogger.logEvent(getApplicationContext(), "sub_show_dlg_bar");
        } else if (TextUtils.equals(entrySource, "remove_ads")) {
            EventLogger.logEvent(getApplicationContext(), "sub_show_dlg_remove_ads");
        } else if (TextUtils.equals(entrySource, "video_bottom")) {
            EventLogger.logEvent(getApplicationContext(), "sub_show_dlg_video_bottom");
        } else if (TextUtils.equals(entrySource, "resolution_1080p")) {
            EventLogger.logEvent(getApplicationContext(), "sub_show_dlg_resolution");
        } else if (TextUtils.equals(entrySource, "record_result")) {
            EventLogger.logEvent(getApplicationContext(), "sub_show_dlg_record_result");
        } else if (TextUtils.equals(entrySource, "video_edit")) {
            EventLogger.logEvent(getApplicationContext(), "sub_show_dlg_video_edit");
        } else if (TextUtils.equals(entrySource, "day_once_start_record")) {
            EventLogger.logEvent(getApplicationContext(), "sub_show_dlg_day_once_sr");
        }

        EventLogger.logEvent(getApplicationContext(), "sub_show_dlg");
    }

    /**
     * Swaps the offer view for a success view and picks a message from the purchase state. The
     * old-premium tip wins over any SKU text. Unknown SKUs keep the layout's default text.
     */
    private void showSuccessView() {
        // Once a ViewStub is inflated it is removed from the hierarchy, so this lookup returns
        // null on later calls. The views found on the first call are reused then, and the stub is
        // not inflated twice.
        successStub = (ViewStub) findViewById(R.id.vs_sub_suc);
        if (null != successStub) {
            final View contentView = successStub.inflate();
            successView = contentView.findViewById(R.id.rl_sub_success);
            backButton = (ImageView) contentView.findViewById(R.id.iv_back);
            backButton.setOnClickListener(this);
            successText = (TextView) contentView.findViewById(R.id.tv_sub_success);
        }

        if (null != subView) {
            subView.setVisibility(View.GONE);
        }

        if (null != successView) {
            successView.setVisibility(View.VISIBLE);
        }

        // The two older SKUs ("sub_month", "sub_year") get their own texts, separate from the new
        // plans.
        if (oldPremium && null != successText) {
            successText.setText(getString(R.string.pro_old_user_tip));
        }
        else if (null != successText && TextUtils.equals("sub_month", purchasedSku)) {
            successText.setText(getString(R.string.sub_suc_month_old));
        }
        else if (null != successText && TextUtils.equals("sub_month_new", purchasedSku)) {
            successText.setText(getString(R.string.sub_suc_month));
        }
        else if (null != successText && TextUtils.equals("sub_year", purchasedSku)) {
            successText.setText(getString(R.string.sub_suc_year_old));
        }
        else if (null != successText && TextUtils.equals("sub_year_new", purchasedSku)) {
            successText.setText(getString(R.string.sub_suc_year));
        }
    }

    /**
     * Logs the cancel dialog's close button: a per-source event, then "sub_click_dlg_close".
     */
    private void logCloseDialog(String entrySource) {
        if (TextUtils.equals(entrySource, "app_guide")) {
            EventLogger.logEvent(getApplicationContext(), "sub_close_dlg_guide");
        } else if (TextUtils.equals(entrySource, "tool_bar")) {
            EventLogger.logEvent(getApplicationContext(), "sub_close_dlg_bar");
        } else if (TextUtils.equals(entrySource, "remove_ads")) {
            EventLogger.logEvent(getApplicationContext(), "sub_close_dlg_remove_ads");
        } else if (TextUtils.equals(entrySource, "video_bottom")) {
            EventLogger.logEvent(getApplicationContext(), "sub_close_dlg_video_bottom");
        } else if (TextUtils.equals(entrySource, "resolution_1080p")) {
            EventLogger.logEvent(getApplicationContext(), "sub_close_dlg_resolution");
        } else if (TextUtils.equals(entrySource, "record_result")) {
            EventLogger.logEvent(getApplicationContext(), "sub_close_dlg_record_result");
        } else if (TextUtils.equals(entrySource, "video_edit")) {
            EventLogger.logEvent(getApplicationContext(), "sub_close_dlg_video_edit");
        } else if (TextUtils.equals(entrySource, "day_once_start_record")) {
            EventLogger.logEvent(getApplicationContext(), "sub_close_dlg_day_once_sr");
        }

        EventLogger.logEvent(getApplicationContext(), "sub_click_dlg_close");
    }

    /**
     * Teardown run from onDestroy. It detaches every listener, releases billing and stops the
     * shake.
     */
    private void clearListeners() {
        // Resets the purchase state so that a callback arriving during teardown is neither logged
        // nor answered with a dialog.
        purchaseStarted = false;
        fromMainPage = true;

        if (null != closeButton) {
            closeButton.setOnClickListener(null);
        }

        if (null != monthLayout) {
            monthLayout.setOnClickListener(null);
        }

        if (null != yearLayout) {
            yearLayout.setOnClickListener(null);
        }

        if (null != maskView) {
            maskView.setOnClickListener(null);
        }

        if (null != backButton) {
            backButton.setOnClickListener(null);
        }

        // Called even if no purchase was started, because the helper was created in onCreate.
        if (null != billingHelper) {
            billingHelper.destroy();
        }

        if (null != cancelDialog) {
            cancelDialog.setOnKeyListener(null);
        }

        cancelAnimation();
    }

    /**
     * Logs a tap on the top close button before the cancel dialog appears: a per-source event,
     * then "sub_click_close_btn".
     */
    private void logCloseClick(String entrySource) {
        if (TextUtils.equals(entrySource, "app_guide")) {
            EventLogger.logEvent(getApplicationContext(), "sub_click_close_guide");
        } else if (TextUtils.equals(entrySource, "tool_bar")) {
            EventLogger.logEvent(getApplicationContext(), "sub_click_close_bar");
        } else if (TextUtils.equals(entrySource, "remove_ads")) {
            EventLogger.logEvent(getApplicationContext(), "sub_click_close_remove_ads");
        }  else if (TextUtils.equals(entrySource, "video_bottom")) {
            EventLogger.logEvent(getApplicationContext(), "sub_click_close_video_bottom");
        } else if (TextUtils.equals(entrySource, "resolution_1080p")) {
            EventLogger.logEvent(getApplicationContext(), "sub_click_close_resolution");
        } else if (TextUtils.equals(entrySource, "record_result")) {
            EventLogger.logEvent(getApplicationContext(), "sub_click_close_record_result");
        } else if (TextUtils.equals(entrySource, "video_edit")) {
            EventLogger.logEvent(getApplicationContext(), "sub_click_close_video_edit");
        } else if (TextUtils.equals(entrySource, "day_once_start_record")) {
            EventLogger.logEvent(getApplicationContext(), "sub_click_close_day_once_sr");
        }

        EventLogger.logEvent(getApplicationContext(), "sub_click_close_btn");
    }

    /**
     * Starts the billing flow for selectedSku as a subscription. Old premium users only get a
     * toast. When previousSku is set, it goes in the old-SKU list so the new plan replaces it.
     */
    private void requestPurchase() {
        if (oldPremium) {
            ToastCompat.makeText(getApplicationContext(), getString(R.string.pro_old_user_tip),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(selectedSku)) {
            return;
        }

        // For example, a user holding "sub_month" who taps the yearly row gets previousSku
        // "sub_month", so this list is ["sub_month"] and the replacing overload is used.
        ArrayList<String> oldSkus = new ArrayList<>();
        if (!TextUtils.isEmpty(previousSku)) {
            oldSkus.add(previousSku);
        }

        try {
            if (null != billingHelper && !TextUtils.isEmpty(selectedSku)) {
                if (!oldSkus.isEmpty()) {
                    billingHelper.initiatePurchaseFlow(selectedSku, oldSkus, "subs");
                } else {
                    billingHelper.initiatePurchaseFlow(selectedSku, "subs");
                }

                // Set only after the call returns, so onBillingFinished and onPurchasesUpdated
                // treat later results as belonging to this attempt. Without a billing helper the
                // flag is left as it was.
                purchaseStarted = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A thrown start counts as no purchase, so no failure dialog or failure event follows.
            purchaseStarted = false;
        }
    }

    /**
     * Shown when the user taps close. Users who are already premium or subscribed simply leave.
     * Everyone else gets a last yearly offer that can only be closed through its own buttons.
     */
    private void showCancelDialog() {
        if (ProStatus.isPremium(getApplicationContext())
                || ProStatus.isSubscribed(getApplicationContext())) {
            finish();
            return;
        }

        if (null == cancelDialog) {
            View v = View.inflate(getApplicationContext(),
                    R.layout.sub_cancel_dialog_layout, null);
            if (v == null) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                    R.style.dialog_appcompat);
            cancelDialog = builder.create();
            // 添加布局
            cancelDialog.setView(v);
            // Together with the key listener below, this leaves the try and close buttons as the
            // only ways out of the dialog.
            cancelDialog.setCanceledOnTouchOutside(false);

            Window dialogWindow = cancelDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Fixed width from resources, height wrapping the content, centred, with the screen
            // behind dimmed to 30%.
            lp.width = (int) getResources().
                    getDimensionPixelSize(R.dimen.dialog_width);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            lp.dimAmount = 0.3f;
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialogWindow.setAttributes(lp);

            v.findViewById(R.id.tv_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // start purchase
                    purchaseStarted = true;
                    // Marks the purchase as a dialog one, so success and failure are logged under
                    // the "dlg" names.
                    fromMainPage = false;
                    cancelDialog.dismiss();
                    // The dialog always offers the yearly plan as a fresh purchase. Clearing
                    // previousSku keeps requestPurchase on the non-replacing overload.
                    selectedSku = "sub_year_new";
                    previousSku = "";
                    logYearDlgClick(entrySource);
                    requestPurchase();
                }
            });

            v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelDialog.dismiss();
                    logCloseDialog(entrySource);

                    // Closing the dialog also closes the offer, since the activity's own back
                    // handling is blocked for non-subscribers.
                    if (!isFinishing() && !isDestroyed) {
                        finish();
                    }
                }
            });

            cancelDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // A dialog cancels on back only when the key comes up. Consuming the up event
                    // for KEYCODE_BACK keeps the dialog open, while other keys and the down event
                    // pass through.
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return false;
                    }

                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }

                    return false;
                }
            });
        }

        // The dialog is shown and logged only while the activity is alive; showing it on a
        // finishing activity could fail because its window is going away.
        if (!isFinishing() && !isDestroyed) {
            logShowDialog(entrySource);
            cancelDialog.show();
        }
    }

    /**
     * Tells the user that a purchase failed. A new dialog is built on every call and has only a
     * confirm button, which dismisses it.
     */
    private void showFailedDialog() {
        View v = View.inflate(getApplicationContext(),
                R.layout.sub_failed_dialog, null);
        if (v == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.dialog_appcompat);
        final AlertDialog dialog = builder.create();
        // 添加布局
        dialog.setView(v);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) getResources().
                getDimensionPixelSize(R.dimen.dialog_width);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        lp.dimAmount = 0.3f;
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialogWindow.setAttributes(lp);

        v.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        if (!isFinishing() && !isDestroyed) {
            dialog.show();
        }
    }

    /**
     * Tells the user the purchase went through. Dismissing it by any means restarts the app
     * through restartApp. Old premium users see the old-user tip in place of the layout's text.
     */
    private void showConfirmDialog() {
        View v = View.inflate(getApplicationContext(), R.layout.subs_confirm_dialog, null);
        if (v == null) {
            return;
        }

        TextView textView = (TextView) v.findViewById(R.id.desc);
        if (oldPremium) {
            textView.setText(getString(R.string.pro_old_user_tip));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.dialog_appcompat);
        builder.setView(v);
        final AlertDialog dialog = builder.create();

        v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Tying the restart to dismissal, not to the ok button, also covers back and touches
        // outside the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                restartApp();
            }
        });

        if (!isFinishing() && !isDestroyed) {
            dialog.show();
            // The restart event is logged only when the dialog is actually shown.
            EventLogger.logEvent(getApplicationContext(), "sub_suc_restart");
        }
    }

    /**
     * Makes the app pick up the new premium state. If the page was opened from the record result
     * and no MainActivity exists, a fresh task is launched for MainActivity. Otherwise a
     * RestartAppEvent is posted for subscribers. Both paths then close the record result page and
     * this activity.
     */
    private void restartApp() {
        try {
            if (TextUtils.equals(entrySource, "record_result")
                    && MainActivity.getInstance() == null) {
                Intent startIntent = new Intent(this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK drops any activities left in the task, so MainActivity
                // starts as its new root, with the "update_float" extra set.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startIntent.putExtra("update_float", true);
                startActivity(startIntent);
            } else {
                EventBus.getDefault().post(new RestartAppEvent());
            }

            EventBus.getDefault().post(new FinishRecordResultPageEvent());
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the endless shake. Listeners must be removed before cancel(), because cancel() calls
     * onAnimationEnd, and the listener there would start the set again.
     */
    private void cancelAnimation() {
        if (null != shakeAnimatorSet) {
            maskLayout.clearAnimation();
            shakeAnimatorSet.removeAllListeners();
            shakeAnimatorSet.cancel();
        }
    }

    /**
     * Only logs; a purchase can be attempted before this arrives, and nothing here waits for it.
     */
    @Override
    public void onBillingReady() {
        Log.d("Billing", "billing  onBillingClientSetupFinished()...");
    }

    /**
     * Reports a billing result that did not end in purchases. It reacts only to attempts started
     * on this screen, and a result of 1 is logged without the failure dialog.
     */
    @Override
    public void onBillingFinished(int result) {
        Log.d("Billing", "onBillingError()...  result = " + result);

        if (purchaseStarted) {
            // 1 means the user canceled the purchase
            if (result != 1) {
                showFailedDialog();
            }
            // Uses the plan and path at the time of the failure, so a failed dialog purchase is
            // logged as a yearly "dlg" failure.
            logFailure(entrySource, selectedSku, fromMainPage, result);
        }
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        Log.d("Billing", "billing  onPurchasesUpdated()...");

        // An empty or null list clears both flags. A non-empty list only sets flags, so a flag set
        // earlier stays true.
        if (purchases == null || purchases.isEmpty()) {
            removeAds = false;
            oldPremium = false;
        } else {
            // When several purchases match, the last one in the list decides purchasedSku.
            for (Purchase purchase :
                    purchases) {
                String sku = purchase.getSku();
                if (sku.equals("sr_pro_no_ads")) {
                    oldPremium = true;
                    purchasedSku = sku;
                }

                if (sku.equals("sub_month")
                    || sku.equals("sub_year")
                        || sku.equals("sub_month_new")
                        || sku.equals("sub_year_new")) {
                    removeAds = true;
                    purchasedSku = sku;
                }
            }
        }

        Log.d("Billing", "mRemoveAds = " + removeAds
                + "  mOldPremium = " + oldPremium);

        // Old premium takes priority over subscriptions. It stores "pref_messages_premium" as 1
        // and always asks to restart.
        if (oldPremium) {
            showSuccessView();
            PrefUtils.put(getApplicationContext(), "pref_messages_premium", 1);
            showConfirmDialog();
        } else if (removeAds) {
            PrefUtils.put(getApplicationContext(), "pref_subs_user", true);

            // A purchase started here logs success and asks for a restart. Purchases found without
            // one ask for a restart unless the page was opened with "extra_is_sub", in which case
            // only the success view appears.
            if (purchaseStarted) {
                logSuccess(entrySource, selectedSku, fromMainPage);
                showConfirmDialog();
            } else if (!isSub) {
                showConfirmDialog();
            }

            showSuccessView();
        } else {
            // No matching purchase: the stored subscriber flag is cleared.
            PrefUtils.put(getApplicationContext(), "pref_subs_user", false);
        }
    }

    /**
     * Back is swallowed for non-subscribers, so they can leave only through the close button and
     * the cancel dialog.
     */
    @Override
    public void onBackPressed() {
        if (ProStatus.isPremium(getApplicationContext())
                || ProStatus.isSubscribed(getApplicationContext())) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            // Selecting a plan other than the one owned remembers the owned SKU as the one to
            // replace. For example, with purchasedSku "sub_year" a monthly tap sets previousSku to
            // "sub_year". With nothing owned it becomes "".
            case R.id.rl_month:
                selectedSku = "sub_month_new";

                // Re-selecting the plan already owned leaves previousSku at its earlier value.
                if (!"sub_month_new".equals(purchasedSku)) {
                    previousSku = purchasedSku;
                }

                refreshPlanUi();
                break;
            case R.id.iv_close:
                logCloseClick(entrySource);
                showCancelDialog();
                break;
            case R.id.mask_view:
                // Marks the purchase as a main-page one, so its results are logged under the "com"
                // names.
                fromMainPage = true;
                logContinueClick(entrySource, selectedSku);
                requestPurchase();
                break;
            case R.id.rl_year_sub:
                selectedSku = "sub_year_new";

                if (!"sub_year_new".equals(purchasedSku)) {
                    previousSku = purchasedSku;
                }

                refreshPlanUi();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.billing_activity);

        // Built before initViews so that requestPurchase has a helper from the first tap.
        billingHelper = new BillingManager(this, this);
        initViews();
    }

    /**
     * Own flag checked before showing dialogs; onDestroy sets it.
     */
    private boolean isDestroyed;

    @Override
    protected void onDestroy() {
        // Set before teardown so that dialog code running during destruction sees the activity as
        // gone.
        isDestroyed = true;
        super.onDestroy();

        // Runs after super.onDestroy(); the views are still referenced here, so listeners can be
        // detached.
        clearListeners();
    }

    @Override
    protected void onPause() {
        // No extra work on pause; the shake and billing helper keep running until onDestroy.
        super.onPause();
    }

    @Override
    protected void onResume() {
        // No refresh on resume; purchase state changes arrive only through the billing callbacks.
        super.onResume();
    }
}
