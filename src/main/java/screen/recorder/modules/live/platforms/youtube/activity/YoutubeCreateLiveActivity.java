/*
 * Drives the YouTube broadcast setup screen, from the user's title, description and privacy choice
 * through to a running live stream. The start button either creates a broadcast on a background
 * task or reuses the manager's existing event data, then obtains a screen capture projection and
 * hands it to the shared YoutubeManager. Progress arrives two ways: LiveListener callbacks from
 * the manager and EventBus events handled on the main thread. Each step records a status and error
 * code on the manager. The screen finishes once the broadcast goes live or a failure cannot be
 * retried.
 */
package screen.recorder.modules.live.platforms.youtube.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.plus.model.people.Person;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveBroadcast;

import java.util.Arrays;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.R;
import screen.recorder.Thirdparty.CircleProgressBar;
import screen.recorder.modules.BaseActivity;
import screen.recorder.modules.floatview.FloatWindowManager;
import screen.recorder.modules.live.common.util.LiveDialogs;
import screen.recorder.modules.live.common.log.LiveLogger;
import screen.recorder.modules.live.common.signin.PlusSignInManager;
import screen.recorder.modules.live.platforms.youtube.YoutubeAuth;
import screen.recorder.modules.live.platforms.youtube.YoutubeBroadcastHelper;
import screen.recorder.modules.live.platforms.youtube.YoutubeManager;
import screen.recorder.modules.live.platforms.youtube.event.BroadcastCreatedEvent;
import screen.recorder.modules.live.platforms.youtube.event.BroadcastErrorEvent;
import screen.recorder.modules.live.platforms.youtube.event.BroadcastLiveEvent;
import screen.recorder.modules.live.platforms.youtube.event.LiveStreamEnableSwitchToLiveEvent;
import screen.recorder.modules.live.platforms.youtube.event.StreamErrorEvent;
import screen.recorder.modules.live.platforms.youtube.entity.BroadcastConfig;
import screen.recorder.modules.live.platforms.youtube.entity.EventData;
import screen.recorder.modules.screen.ScreenRecordManager;
import screen.recorder.modules.screen.ScreenRecordPermissionPromptActivity;
import screen.recorder.common.util.EventLogger;
import screen.recorder.common.util.PrefUtils;

/**
 * Registered as the manager's listener and as an EventBus subscriber in onCreate, and removed from
 * both in onDestroy. Callbacks or events that arrive after onDestroy therefore reach neither this
 * screen nor its views.
 */
public class YoutubeCreateLiveActivity extends BaseActivity implements View.OnClickListener, YoutubeManager.LiveListener
{

    private static final String TAG = "LIVE";

    /**
     * Set in onCreate and cleared in onDestroy. closeActivity finishes the most recently created
     * screen while it lives.
     */
    private static YoutubeCreateLiveActivity instance;
    /**
     * Application-wide manager obtained in onCreate; it holds the event data, live status and
     * error code that every step of this screen reads and writes.
     */
    private YoutubeManager youtubeManager;

    private ImageView settingButton;
    private ImageView closeButton;
    private ImageView accountPhoto;

    private Button startButton;
    private Button retryButton;

    private EditText titleEdit;
    private EditText descEdit;

    private EditText permissionEdit;

    /**
     * OAuth2 credential for the YouTube scopes, bound to the stored account name in onCreate; all
     * three tasks build their YouTube service from it.
     */
    private GoogleAccountCredential credential;
    /**
     * Kept only so onStop can cancel a creation that is still running.
     */
    private YoutubeCreateLiveActivity.CreateLiveTask createLiveTask;

    private TextView linkTextView;

    private CircleProgressBar progressBar;

    private String title;
    private String description;
    /**
     * Sent as the broadcast privacy status by buildLiveConfig and switched between "public" and
     * "unlisted" by the privacy dialog.
     */
    private String privacyStatus = "public";
    // 对话框
    private Dialog loadingDialog;

    /**
     * Background request that moves the broadcast to the live state. onPostExecute only logs; the
     * screen advances only when the subscribed live or error events arrive.
     */
    private class SwitchLiveStateTask extends AsyncTask<Void, Void, Void>  // 第一个参数是doInBackground参数  ； 第三个是doInBackground的返回值
    {
        private YouTube youTubeService = null;
        private String liveId;


        /**
         * Builds the service on the calling (UI) thread so doInBackground only issues the request.
         */
        SwitchLiveStateTask(GoogleAccountCredential credential, String id)
        {
            youTubeService = YoutubeAuth.buildService(getApplicationContext(), credential);

            liveId = id;
        }


        @Override
        protected Void doInBackground(Void... paramsToSwitchLiveState)
        {
            try
            {
                // Uses the event ID from the manager's event data, not the id passed to the
                // constructor.
                EventData eventData = youtubeManager.getEventData();
                LiveLogger.log(TAG, "switch living id ---> " + eventData.getEventId());
                YoutubeBroadcastHelper.transitionToLive(youTubeService, eventData.getEventId());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Cancelling from inside doInBackground makes AsyncTask run onCancelled on the UI
                // thread instead of onPostExecute, which turns any request failure into the
                // teardown below.
                cancel(true);
                LiveLogger.log(TAG, "switchLiveStateTask  exception : " + e.toString());
            }

            return null;
        }


        @Override
        protected void onPreExecute()
        {
        }


        @Override
        protected void onPostExecute(Void result)
        {
            LiveLogger.log(TAG, "switchLiveStateTask ---> onPostExecute()...");
        }


        /**
         * Failure path for the transition: toast, loading dialog closed, status FAILED with code
         * 1003, live output stopped, and the screen closed. The try block keeps an exception
         * during teardown from escaping the UI callback.
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();

            try
            {
                ToastCompat.makeText(getApplicationContext(), R.string.ytb_live_failed, Toast.LENGTH_SHORT).show();

                hideLoading();
                if (youtubeManager != null)
                {
                    youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.FAILED);
                    youtubeManager.setErrorCode(1003);
                    youtubeManager.stopLive();
                }

                finish();

                LiveLogger.log(TAG, "switchLiveStateTask onCancelled...");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Background creation of the broadcast from a BroadcastConfig. A loading dialog is shown
     * before the request and hidden afterwards. The outcome that moves the flow on comes through
     * the BroadcastCreatedEvent or BroadcastErrorEvent handlers.
     */
    private class CreateLiveTask extends AsyncTask<Void, Void, Void>  // 第一个参数是doInBackground参数  ； 第三个是doInBackground的返回值
    {
        private YouTube youTubeService = null;
        private BroadcastConfig liveConfig;


        CreateLiveTask(GoogleAccountCredential credential, BroadcastConfig config)
        {
            youTubeService = YoutubeAuth.buildService(getApplicationContext(), credential);

            liveConfig = config;
        }


        @Override
        protected Void doInBackground(Void... paramsToCreateLive)
        {
            try
            {
                // Runs the network call off the main thread; any thrown exception is caught below
                // rather than crashing the worker.
                YoutubeBroadcastHelper.createLiveBroadcast(youTubeService, liveConfig);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Switches completion to onCancelled, so a failed request skips onPostExecute and
                // its plain hideLoading.
                cancel(true);
                LiveLogger.log(TAG, "create live exception : " + e.toString());
            }

            return null;
        }


        /**
         * Runs on the UI thread before the request starts, so the dialog is up for the whole call.
         */
        @Override
        protected void onPreExecute()
        {
            showLoading();
        }


        @Override
        protected void onPostExecute(Void result)
        {
            LiveLogger.log(TAG, "create live ---> onPostExecute()...");

            hideLoading();
        }


        /**
         * Runs both when the request throws and when onStop cancels a task still in flight. It
         * marks the status FAILED with code -1, shows the generic failure toast and closes the
         * loading dialog, but leaves the screen open.
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();

            try
            {
                youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.FAILED);
                youtubeManager.setErrorCode(-1);
                ToastCompat.makeText(getApplicationContext(), R.string.ytb_live_failed_reason_1, Toast.LENGTH_SHORT).show();
                hideLoading();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Background wait for both the broadcast and its stream to be ready. It is started from
     * onConnected; on success only a log line is written, and on failure the live output is
     * stopped and the screen closes.
     */
    private class CheckLiveStateTask extends AsyncTask<Void, Void, Void>  // 第一个参数是doInBackground参数  ； 第三个是doInBackground的返回值
    {
        private YouTube youTubeService = null;
        private String liveId;


        CheckLiveStateTask(GoogleAccountCredential credential, String id)
        {
            youTubeService = YoutubeAuth.buildService(getApplicationContext(), credential);

            liveId = id;
        }


        @Override
        protected Void doInBackground(Void... paramsToCheckStatus)
        {
            try
            {
                LiveBroadcast liveSnippet = youtubeManager.getEventData().getEvent();
                LiveLogger.log(TAG, "checking -------> " + liveSnippet);
                // Passes the string given to checkLiveState (onConnected passes "active") together
                // with the broadcast ID and stream ID. Both IDs are taken from the manager's event
                // data, so that data must already be set when onConnected fires.
                YoutubeBroadcastHelper.waitForBroadcastAndStream(youTubeService, liveId, liveSnippet.getId(),
                        youtubeManager.getEventData().getStreamId());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                cancel(true);
                LiveLogger.log(TAG, "check live state exception : " + e.toString());
            }

            return null;
        }


        @Override
        protected void onPreExecute()
        {
        }


        @Override
        protected void onPostExecute(Void result)
        {
            LiveLogger.log(TAG, "check live state ---> onPostExecute()...");
        }


        /**
         * Same teardown as the switch task: FAILED with code 1003, stopLive, toast and finish.
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();

            try
            {
                hideLoading();
                if (youtubeManager != null)
                {
                    youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.FAILED);
                    youtubeManager.setErrorCode(1003);
                    youtubeManager.stopLive();
                }

                ToastCompat.makeText(getApplicationContext(), R.string.ytb_live_failed_reason_1, Toast.LENGTH_SHORT).show();
                finish();
                LiveLogger.log(TAG, "check state onCancelled...");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Final step of the setup path: hands the granted projection to the manager, which starts
     * capturing and publishing. Progress then comes back through onLiveConnecting and onConnected.
     */
    private void startLiveWithProjection(MediaProjection mediaProjection)
    {
        LiveLogger.log(TAG, "recording permission request success...");
        youtubeManager.startLive(mediaProjection);
    }


    /**
     * Starts a new check task on each call; nothing here prevents two checks running at once.
     */
    private void checkLiveState(String name)
    {
        LiveLogger.log(TAG, "checkLiveStateTask()...");
        CheckLiveStateTask task = new CheckLiveStateTask(credential, name);
        task.execute();
    }


    /**
     * The id argument reaches the task but the request uses the event ID from the manager.
     */
    private void switchLiveState(String id)
    {
        LiveLogger.log(TAG, "switchLiveStateTask()...");
        SwitchLiveStateTask task = new SwitchLiveStateTask(credential, id);
        task.execute();
    }


    /**
     * Lets other code close this screen without holding a reference to it; it does nothing when no
     * instance is alive.
     */
    public static void closeActivity()
    {
        if (instance != null)
        {
            instance.finish();
        }
    }


    private void registerEventBus()
    {
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    private void unregisterEventBus()
    {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }


    private void openLoginPage()
    {
        Intent intent = new Intent();
        intent.setClass(this, YoutubeLoginActivity.class);
        startActivity(intent);
    }

    private void openSettingPage()
    {
        Intent intent = new Intent();
        intent.setClass(this, YoutubeSettingActivity.class);
        startActivity(intent);
    }


    /**
     * Reuses a projection the ScreenRecordManager already holds, so the system prompt appears only
     * when none exists. Otherwise ScreenRecordPermissionPromptActivity is launched, with the extra
     * flagging a live-stream request, and onActivityResult picks up the answer.
     */
    private void requestRecordingPermission()
    {
        MediaProjection mediaProjection = ScreenRecordManager.getInstance(getApplicationContext()).getMediaProjection();
        LiveLogger.log(TAG, "requestRecordingPermission()...   mediaProjection = " + mediaProjection);
        if (mediaProjection != null)
        {
            startLiveWithProjection(mediaProjection);
        }
        else
        {
            Intent intent = new Intent();
            intent.setClass(this, ScreenRecordPermissionPromptActivity.class);
            intent.putExtra("in_order_to_live", true);
            // Request code 10000 is the only one onActivityResult accepts as a possible success;
            // any other code ends in onPermissionFailed.
            startActivityForResult(intent, 10000);
        }
    }


    /**
     * Marks the attempt FAILED with code 1001. It uses cancelLive rather than stopLive because no
     * projection was handed to the manager, then closes the screen.
     */
    private void onPermissionFailed()
    {
        LiveLogger.log(TAG, "recording permission request failed...");

        youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.FAILED);
        youtubeManager.setErrorCode(1001);
        youtubeManager.cancelLive();

        ToastCompat.makeText(getApplicationContext(), R.string.ytb_live_failed, Toast.LENGTH_SHORT).show();

        finish();
    }


    /**
     * Loads the signed-in person's photo into the avatar view as a circle. It returns quietly when
     * no person is known or the person has no image, and keeps the view's current image in that
     * case. Any exception from the sign-in manager or Glide is caught and only printed.
     */
    private void loadAccountAvatar()
    {
        try
        {
            Person person;
            PlusSignInManager manager = PlusSignInManager.getInstance(getApplicationContext());
            person = manager.getCurrentPerson();

            if (person == null)
            {
                return;
            }

            // 设置头像
            if (person.hasImage())
            {
                RequestOptions options = new RequestOptions();
                options.centerCrop();
                options.placeholder(R.drawable.ic_headportrait);
                options.error(R.drawable.ic_headportrait);
                String url = person.getImage().getUrl();

                // The placeholder and error drawables keep the default head portrait visible while
                // loading and if the URL fails.
                Glide.with(this)
                        .asBitmap()
                        .load(url)
                        .apply(options)
                        .into(new BitmapImageViewTarget(accountPhoto)
                        {
                            @Override
                            protected void setResource(Bitmap resource)
                            {
                                // Overrides the default bitmap set so the loaded image is wrapped
                                // in a circular drawable before being shown.
                                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(
                                        YoutubeCreateLiveActivity.this.getApplicationContext().getResources(), resource);

                                roundedBitmapDrawable.setCircular(true);
                                accountPhoto.setImageDrawable(roundedBitmapDrawable);
                            }
                        });
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Shows a dim-backed, centred dialog with a "public" row and an "unlisted" row. Tapping a row
     * stores the choice in privacyStatus and closes the dialog; the close icon, a back press or an
     * outside tap close it without a change. In every case the dismiss listener copies the current
     * value into the permission field.
     */
    private void showPrivacyDialog()
    {
        View dialogView;
        dialogView = View.inflate(getApplicationContext(), R.layout.live_status_dialog, null);

        if (dialogView == null)
        {
            return;
        }


        final Dialog dialog = new Dialog(this, R.style.dialog);

        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Assigning the flags replaces any window flags already set with FLAG_DIM_BEHIND alone;
        // dimAmount 0.3 gives a light dim.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.3f;
        params.width = this.getResources().getDimensionPixelSize(R.dimen.dialog_width);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);

        // Both rows reuse one layout, so each row's radio button and texts are found inside that
        // row rather than from the dialog root.
        RelativeLayout publicRelativeLayout = (RelativeLayout) dialogView.findViewById(R.id.status_public);
        final RadioButton publicButton = (RadioButton) publicRelativeLayout.findViewById(R.id.rb_status);
        ((TextView) publicRelativeLayout.findViewById(R.id.tv_title)).setText(R.string.ytb_live_status_public);
        ((TextView) publicRelativeLayout.findViewById(R.id.tv_desc)).setText(R.string.ytb_live_status_public_desc);

        RelativeLayout unlistedRelativeLayout = (RelativeLayout) dialogView.findViewById(R.id.status_unlisted);
        final RadioButton unlistedButton = (RadioButton) unlistedRelativeLayout.findViewById(R.id.rb_status);
        ((TextView) unlistedRelativeLayout.findViewById(R.id.tv_title)).setText(R.string.ytb_live_status_unlisted);
        ((TextView) unlistedRelativeLayout.findViewById(R.id.tv_desc)).setText(R.string.ytb_live_status_unlisted_desc);

        dialogView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });


        // Presets the radio buttons from the current choice. Any value other than the "public"
        // constant shows "unlisted" as checked.
        if (privacyStatus == "public")
        {
            publicButton.setChecked(true);
            unlistedButton.setChecked(false);
        }
        else
        {
            publicButton.setChecked(false);
            unlistedButton.setChecked(true);
        }

        publicRelativeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                publicButton.setChecked(true);
                unlistedButton.setChecked(false);
                // The analytics event logged for this row is "live_setting_private", while the
                // value stored is "unlisted".
                privacyStatus = "public";
                dialog.dismiss();
                EventLogger.logEvent(getApplicationContext(), "live_setting_public");
            }
        });

        unlistedRelativeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                publicButton.setChecked(false);
                unlistedButton.setChecked(true);
                privacyStatus = "unlisted";
                dialog.dismiss();
                EventLogger.logEvent(getApplicationContext(), "live_setting_private");
            }
        });

        // Running on dismiss rather than in each row handler keeps the field in step on every way
        // the dialog can close.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (null != permissionEdit)
                {
                    permissionEdit.setText(privacyStatus);
                }
            }
        });

        dialog.show();
    }

    /**
     * Reads the form into a BroadcastConfig and also stores the title and description in fields.
     * An empty or missing title falls back to the hint string. The description is cut to its first
     * 5000 characters, so 6200 typed characters become 5000. Frame rate comes from the manager,
     * and latency and resolution from preferences.
     */
    private BroadcastConfig buildLiveConfig()
    {
        // Default value used when the title field or its text is missing.
        title = getString(R.string.ytb_live_stream_title_hint);
        if (null != titleEdit)
        {
            Editable titleEditable = titleEdit.getEditableText();
            if (null != titleEditable)
            {
                title = titleEditable.toString();
            }
        }
        if (TextUtils.isEmpty(title))
        {
            title = getString(R.string.ytb_live_stream_title_hint);
        }
        description = "";
        if (null != descEdit)
        {
            Editable descEditable = descEdit.getEditableText();
            if (null != descEditable)
            {
                description = descEditable.toString();
            }
        }
        // Keeps the description within 5000 characters using substring.
        if (description.length() > 5000)
        {
            description = description.substring(0, 5000);
        }

        // The stored resolution width defaults to 720 and becomes "720p", which is used for both
        // format and resolution. A stored 1080 gives "1080p" for both.
        String resolution = String.valueOf(((Integer) PrefUtils.get(getApplicationContext(),
                "pref_live_resolution_width_key", 720)).intValue());
        BroadcastConfig liveConfig = new BroadcastConfig.Builder()
                .setTitle(title)
                .setDescription(description)
                .setPrivacyStatus(privacyStatus)
                .setLatency(((String) PrefUtils.get(getApplicationContext(), "pref_live_latency_key", "low")))
                .setFrameRate(youtubeManager.getFrameRate())
                .setFormat(resolution + "p")
                .setResolution(resolution + "p")
                .build();

        LiveLogger.log(TAG, "title = " + title + "\n" +
                "desc = " + description + "\n" +
                "mLivePrivacyStatus = " + privacyStatus);
        LiveLogger.log(TAG, "configuration = " + liveConfig.toString());

        return liveConfig;
    }


    /**
     * Clears the field before the check, so every call builds a fresh config and starts a new
     * task.
     */
    private void createLive()
    {
        LiveLogger.log(TAG, "createLiveTask()...");

        createLiveTask = null;
        if (createLiveTask == null)
        {
            createLiveTask = new CreateLiveTask(credential, buildLiveConfig());
            createLiveTask.execute();
        }
    }

    /**
     * Shown when creation fails for lack of live permission or sign-up. The dialog cannot be
     * cancelled or dismissed by touching outside, so the user must pick a button: cancel closes
     * the whole screen, and ok opens YoutubeLiveEnableActivity while this dialog stays on screen.
     */
    private void showEnableLiveDialog()
    {
        View dialogView;
        dialogView = View.inflate(getApplicationContext(), R.layout.ytb_permission_request_dialog, null);

        if (dialogView == null)
        {
            return;
        }

        dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        dialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(YoutubeCreateLiveActivity.this, YoutubeLiveEnableActivity.class);
                startActivity(intent);
            }
        });

        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.3f;
        params.width = getResources().getDimensionPixelSize(R.dimen.dialog_width);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);

        dialog.show();
    }

    // 重写manager的接口
    @Override
    public void onConnected()
    {
        // Fired by the manager once publishing connects; the status moves from CONNECTING to
        // CONNECTED before the readiness check begins.
        youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.CONNECTED);
        checkLiveState("active");
    }


    /**
     * Handles a failed broadcast creation on the main thread: status FAILED with code 1000 and the
     * loading dialog closed. With no exception attached, only the generic toast is shown.
     * Otherwise the reasons decide between a blocked-permission toast and the enable-live dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void GoogleJsonResponseExceptionEvent(BroadcastErrorEvent event)
    {
        Log.d(TAG, "create live --> GoogleJsonResponseExceptionEvent()...");

        EventLogger.logEvent(getApplicationContext(), "create_live_error");

        hideLoading();

        youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.FAILED);
        youtubeManager.setErrorCode(1000);

        // A null exception is handled here; for a non-null exception, getDetails() is read in the
        // branch below.
        GoogleJsonResponseException e = event.getException();

        if (null == e)
        {
            ToastCompat.makeText(getApplicationContext(), R.string.ytb_live_failed_reason_1, Toast.LENGTH_SHORT).show();
            hideLoading();
            return;
        }
        else
        {
            LiveLogger.logError(TAG, "GoogleJsonResponseException code: " + e.getDetails().getCode() + "\n" +
                    e.getDetails().getMessage() + "\n" +
                    e.getDetails().toString());

            List<GoogleJsonError.ErrorInfo> list = e.getDetails().getErrors();
            LiveLogger.log(TAG, "list = " + list);

            // An empty or missing error list falls back to the same generic toast as a missing
            // exception.
            if ((null != list) && (list.size() > 0))
            {
                for (GoogleJsonError.ErrorInfo errorInfo : list)
                {
                    String reason = errorInfo.getReason();
                    // A blocked-permission reason shows its own toast and ends the handler at
                    // once, so the enable dialog is not offered for it.
                    if (reason.contains("livePermissionBlocked"))
                    {
                        ToastCompat.makeText(getApplicationContext(), R.string.ytb_live_failed_reason_3, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The first matching reason opens the enable-live dialog once; break stops
                    // later reasons from opening a second dialog.
                    if (reason.contains("insufficientLivePermissions")
                            || reason.contains("livePermissionBlocked")
                            || reason.contains("liveStreamingNotEnabled")
                            || reason.contains("youtubeSignupRequired"))
                    {
                        showEnableLiveDialog();
                        break;
                    }
                }
            }
            else
            {
                ToastCompat.makeText(getApplicationContext(), R.string.ytb_live_failed_reason_1, Toast.LENGTH_SHORT).show();
                hideLoading();
            }
        }
    }


    /**
     * Creation succeeded: status CREATED, error code reset, loading dialog closed, then the
     * capture permission step begins.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void LiveStreamCreateSuccessEvent(BroadcastCreatedEvent event)
    {
        Log.d(TAG, "create live --> LiveStreamCreateSuccessEvent()...");

        youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.CREATED);
        youtubeManager.setErrorCode(-1);
        hideLoading();
        // Creation and capture permission are taken in that order, so startLive always runs with a
        // broadcast in place.
        requestRecordingPermission();
    }


    /**
     * Received when the stream is ready to go live; it sends the request that moves the broadcast
     * to the live state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void LiveStreamEnableSwitchToLiveEvent(LiveStreamEnableSwitchToLiveEvent event)
    {
        Log.d(TAG, "create live --> LiveStreamEnableSwitchToLiveEvent()...");

        switchLiveState("live");
        EventLogger.logEvent(getApplicationContext(), "stream_ok_switch_to_live");
    }


    /**
     * The broadcast is live: status LIVE, code reset, and the manager notified. onDestroy skips
     * stopLive for the LIVE status, so closing this screen here leaves the stream running.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void LiveStreamToLivingEvent(BroadcastLiveEvent event)
    {
        Log.d(TAG, "create live --> LiveStreamToLivingEvent()...");

        hideLoading();
        youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.LIVE);
        youtubeManager.setErrorCode(-1);
        youtubeManager.notifyLiveStarted();

        EventLogger.logEvent(getApplicationContext(), "start_living");

        finish();
    }


    /**
     * The stream was not ready. It runs the same FAILED, code 1003, stopLive teardown as the task
     * failures, then shows the toast and closes the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void SwitchLiveStatusExceptionEvent(StreamErrorEvent event)
    {
        Log.d(TAG, "create live --> SwitchLiveStatusExceptionEvent()...");

        EventLogger.logEvent(getApplicationContext(), "live_stream_no_ready");

        if (youtubeManager != null)
        {
            youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.FAILED);
            youtubeManager.setErrorCode(1003);
            youtubeManager.stopLive();
        }

        hideLoading();

        ToastCompat.makeText(getApplicationContext(), R.string.ytb_live_failed, Toast.LENGTH_SHORT).show();

        finish();
    }

    /**
     * Swaps the buttons for the link text and a running progress animation while the manager
     * connects. The CONNECTING status set here is what onPublishFail checks to offer a retry.
     */
    @Override
    public void onLiveConnecting()
    {
        youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.CONNECTING);

        startButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        linkTextView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.onAnimationStart();
    }

    /**
     * Sets FAILED with code 1002, then offers a retry only when event data already exists, so a
     * retry can reuse the broadcast without creating a new one. Otherwise it stops the live output
     * and closes the screen.
     */
    @Override
    public void onLiveFailed()
    {
        if (youtubeManager != null)
        {
            youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.FAILED);
            youtubeManager.setErrorCode(1002);
        }
        linkTextView.setVisibility(View.GONE);
        hideLoading();


        // All three conditions are needed; a null manager or missing event data leads to the
        // closing branch.
        if (youtubeManager != null && youtubeManager.getEventData() != null
                && youtubeManager.getErrorCode() == 1002)
        {
            retryButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.GONE);
            ToastCompat.makeText(getApplicationContext(), R.string.ytb_live_failed_reason_1, Toast.LENGTH_SHORT).show();
        }
        else
        {
            ToastCompat.makeText(getApplicationContext(), R.string.ytb_live_failed, Toast.LENGTH_SHORT).show();
            if (youtubeManager != null)
            {
                youtubeManager.stopLive();
            }

            finish();
        }
    }


    /**
     * A publish failure while still CONNECTING shows the retry button and keeps the screen open;
     * in any later status, the live output is stopped and the screen closes.
     */
    @Override
    public void onPublishFail()
    {
        LiveLogger.log(TAG, "onPublishFail()...");

        progressBar.setVisibility(View.INVISIBLE);
        progressBar.onAnimationEnd();
        linkTextView.setVisibility(View.GONE);
        hideLoading();


        // onConnected changes the status to CONNECTED, so only failures before the connection
        // completes get the retry path.
        if (youtubeManager != null
                && youtubeManager.getLiveStatus() == YoutubeManager.LiveStatus.CONNECTING)
        {
            retryButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.GONE);
            ToastCompat.makeText(getApplicationContext(), R.string.ytb_live_failed_reason_1, Toast.LENGTH_SHORT).show();
        }
        else
        {
            ToastCompat.makeText(getApplicationContext(), R.string.ytb_live_failed, Toast.LENGTH_SHORT).show();
            if (youtubeManager != null)
            {
                youtubeManager.stopLive();
            }

            finish();
        }
    }


    /**
     * Only logged; the stream and UI are left unchanged.
     */
    @Override
    public void onNetBad()
    {
        LiveLogger.log(TAG, "onNetBad()...");
    }


    /**
     * Creates the dialog lazily on first use and reuses it afterwards, so repeated calls show the
     * same dialog rather than stacking new ones.
     */
    public void showLoading()
    {
        if (loadingDialog == null)
        {
            loadingDialog = LiveDialogs.createLoadingDialog(this);
        }
        if (loadingDialog != null)
        {
            loadingDialog.show();
        }

    }


    /**
     * Safe to call repeatedly, and before any dialog exists, because dismiss is only called on an
     * existing dialog.
     */
    public void hideLoading()
    {
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
        }
    }


    /**
     * Handles the capture permission result. It starts the live stream only for request 10000 with
     * RESULT_OK and a projection now held by the ScreenRecordManager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        LiveLogger.log(TAG, "requestCode = " + requestCode + "  resultCode = "
                + resultCode + "  data = " + data);

        if (requestCode == 10000)
        {
            if (resultCode == RESULT_OK)
            {
                MediaProjection mediaProjection = ScreenRecordManager.getInstance(getApplicationContext()).getMediaProjection();
                if (null != mediaProjection)
                {
                    startLiveWithProjection(mediaProjection);
                    return;
                }
            }
        }
        // Reached for a denied result, a missing projection or any other request code; each of
        // these ends the attempt.
        onPermissionFailed();
    }

    /**
     * Back is ignored while the manager reports work in progress, and also when no manager exists.
     */
    @Override
    public void onBackPressed()
    {
        if (youtubeManager == null)
        {
            return;
        }
        if (youtubeManager.isInProgress())
        {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Routes clicks by comparing the view to the stored references.
     */
    @Override
    public void onClick(View view)
    {
        if (view == settingButton)
        {
            openSettingPage();
            EventLogger.logEvent(getApplicationContext(), "live_setting_click");
        }
        else if (view == closeButton)
        {
            // Closing stops any live output before finishing; onDestroy may call stopLive again
            // when the status is not LIVE.
            youtubeManager.stopLive();
            EventLogger.logEvent(getApplicationContext(), "live_describe_close");
            finish();
        }
        else if (view == startButton)
        {
            // The status moves to CREATING before the branch, so both the create path and the
            // reuse path start from it.
            if (youtubeManager != null)
            {
                youtubeManager.setLiveStatus(YoutubeManager.LiveStatus.CREATING);
                youtubeManager.setErrorCode(-1);
            }

            EventData eventData = youtubeManager.getEventData();
            // Without event data a broadcast is created first; with it, the existing broadcast is
            // reused and the flow jumps straight to capture permission.
            if (eventData == null)
            {
                createLive();
            }
            else
            {
                LiveLogger.log(TAG, "click start data = " + eventData.getEvent().getId() + "\n  "
                        + eventData.getEvent().getStatus());
                requestRecordingPermission();
            }
            try
            {
                // Hides the floating views for the stream; a failure there is printed and does not
                // stop the start.
                FloatWindowManager.getInstance(getApplicationContext()).showFloatViews(false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            EventLogger.logEvent(getApplicationContext(), "live_start_button_click");
        }
        else if (permissionEdit == view)
        {
            showPrivacyDialog();
        }
        else if (view == retryButton)
        {
            requestRecordingPermission();
        }
    }


    /**
     * Binds views and listeners, prepares the credential, and checks sign-in. finish() only
     * schedules the close, so the rest of onCreate still runs and binds the edit fields even when
     * sign-in fails.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube_create_live_activity_layout);

        // A later onCreate replaces the reference, so closeActivity acts on the newest screen.
        instance = this;

        registerEventBus();

        youtubeManager = YoutubeManager.getInstance(getApplicationContext());
        // From here, manager callbacks reach this screen until onDestroy clears the listener.
        youtubeManager.setListener(this);

        settingButton = (ImageView) findViewById(R.id.iv_setting);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        accountPhoto = (ImageView) findViewById(R.id.iv_account_photo);

        startButton = (Button) findViewById(R.id.iv_start_live);
        startButton.setClickable(false);
        retryButton = (Button) findViewById(R.id.iv_try);

        settingButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);

        linkTextView = (TextView) findViewById(R.id.tv_link_ytb);
        linkTextView.requestFocus();

        progressBar = (CircleProgressBar) findViewById(R.id.progress_bar);

        loadAccountAvatar();

        // ExponentialBackOff makes the credential retry token requests with growing delays.
        credential = GoogleAccountCredential.usingOAuth2
                (getApplicationContext(), Arrays.asList(YoutubeAuth.SCOPES)).setBackOff(new ExponentialBackOff());

        PlusSignInManager manager = PlusSignInManager.getInstance(getApplicationContext());
        // Without sign-in the screen closes. With sign-in but no stored account name, it opens the
        // login page and closes. Only a non-empty name is set on the credential.
        if (manager == null || !manager.isSignedIn())
        {
            LiveLogger.log(TAG, "create live failed -----------> because not login...");
            finish();
        }
        else
        {
            String name = YoutubeAuth.getAccountName(getApplicationContext());
            LiveLogger.log(TAG, "onCreate  accountName = " + name);
            if (!TextUtils.isEmpty(name))
            {
                credential.setSelectedAccountName(name);
            }
            else
            {
                LiveLogger.log(TAG, "create live failed -----------> because not account name...");
                openLoginPage();
                finish();
            }
        }

        titleEdit = (EditText) findViewById(R.id.et_live_title);
        permissionEdit = (EditText) findViewById(R.id.et_live_permission);
        descEdit = (EditText) findViewById(R.id.et_live_desc);


        permissionEdit.setOnClickListener(this);

        // Resets the stored chat count to zero each time the screen is created.
        PrefUtils.put(getApplicationContext(), "chat_count", 0);
    }


    /**
     * Releases this screen's hooks and stops any live output that has not reached LIVE.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The identity check keeps an older screen's destroy from clearing a newer screen's
        // reference.
        if (instance == this)
        {
            instance = null;
        }

        unregisterEventBus();

        if (permissionEdit != null)
        {
            permissionEdit.setOnClickListener(null);
        }

        if (youtubeManager != null)
        {
            youtubeManager.setListener(null);
        }
        // Only a broadcast that reached LIVE outlives this screen; any partial setup is stopped
        // here.
        if (youtubeManager != null && youtubeManager.getLiveStatus() != YoutubeManager.LiveStatus.LIVE)
        {
            youtubeManager.stopLive();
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
     * Stops the progress animation and cancels broadcast creation when the screen is no longer
     * visible.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (progressBar != null)
        {
            progressBar.onAnimationEnd();
        }

        // A task still running is cancelled, which sends it through CreateLiveTask.onCancelled and
        // marks the attempt FAILED.
        if (createLiveTask != null)
        {
            createLiveTask.cancel(true);
        }
    }
}
