/*
 * A process-wide singleton for one YouTube live: the saved EventData, a LiveStatus that other code
 * sets through setLiveStatus, an error code and the current RtmpPublisher. startLive reads
 * resolution and bit rate from preferences and publishes to the event's ingestion address. It
 * reports through the LiveListener, always on the main thread. stopLive tears down publishing,
 * chat, the live float and notifications, and shows the float views again. Only when the status
 * was LIVE does it complete the broadcast on a background thread. It then forgets the event and
 * resets the status to IDLE.
 */
package screen.recorder.modules.live.platforms.youtube;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.util.Arrays;

import screen.recorder.common.util.PrefUtils;
import screen.recorder.modules.floatview.FloatWindowManager;
import screen.recorder.modules.live.common.chatfloat.ChatFloatManager;
import screen.recorder.modules.live.common.livemenu.FloatWindowHelper;
import screen.recorder.modules.live.common.log.LiveLogger;
import screen.recorder.modules.live.platforms.youtube.entity.EventData;
import screen.recorder.modules.notification.RecordNotifier;
import standin.rtmp.RtmpPublisher;

/**
 * Owns the one YouTube live session: the created broadcast, its status and error code, publishing
 * the capture to the broadcast's ingestion URL, the live float and the chat. The listener is told
 * about publishing on the main thread.
 */
public class YoutubeManager {
    /**
     * startLive and stopLive only read the status; stopLive also resets it to IDLE. Every other
     * transition comes through setLiveStatus.
     */
    public enum LiveStatus {
        IDLE, CREATING, CREATED, CONNECTING, CONNECTED, LIVE, FAILED
    }

    public interface LiveListener {
        void onConnected();

        void onLiveConnecting();

        void onLiveFailed();

        void onPublishFail();

        void onNetBad();
    }

    private static YoutubeManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EventData eventData;
    private LiveStatus liveStatus = LiveStatus.IDLE;
    /**
     * -1 until setErrorCode is called. Nothing in this class resets it.
     */
    private int errorCode = -1;
    private LiveListener listener;
    private String coverPath;
    private RtmpPublisher publisher;

    private YoutubeManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to the caller's
        // activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized YoutubeManager getInstance(Context context) {
        if (instance == null) {
            instance = new YoutubeManager(context);
        }
        return instance;
    }

    public void saveEventData(EventData eventData) {
        this.eventData = eventData;
    }

    public EventData getEventData() {
        return eventData;
    }

    public String getLiveChatId() {
        // Null when no event has been saved or after stopLive has cleared it.
        return eventData == null ? null : eventData.getEvent().getSnippet().getLiveChatId();
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public void setListener(LiveListener listener) {
        this.listener = listener;
    }

    public void setLiveStatus(LiveStatus liveStatus) {
        this.liveStatus = liveStatus;
    }

    public LiveStatus getLiveStatus() {
        return liveStatus;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Fixed text returned whatever resolution or bit rate is chosen.
     */
    public String getFrameRate() {
        return "30fps";
    }

    /**
     * True for CREATING through CONNECTED. IDLE, LIVE and FAILED all count as not in progress.
     */
    public boolean isInProgress() {
        return liveStatus == LiveStatus.CREATING || liveStatus == LiveStatus.CREATED
                || liveStatus == LiveStatus.CONNECTING || liveStatus == LiveStatus.CONNECTED;
    }

    public boolean isLivePreparing() {
        return isInProgress();
    }

    public boolean isLiving() {
        return liveStatus == LiveStatus.LIVE;
    }

    /**
     * Publishes the capture to the broadcast's ingestion URL at the resolution and bit rate chosen
     * in the live settings.
     */
    public void startLive(MediaProjection mediaProjection) {
        // Called before the checks, so a missing event or projection still reports connecting
        // first and then onLiveFailed.
        if (listener != null) {
            listener.onLiveConnecting();
        }
        // Code 2 reaches the final branch of notifyListener, which calls onLiveFailed.
        if (eventData == null || mediaProjection == null) {
            notifyListener(2);
            return;
        }
        // Defaults are 720 × 1280 at 2500 kbps. The casts assume the preferences store these keys
        // as Integer values.
        int width = (Integer) PrefUtils.get(context, "pref_live_resolution_width_key", 720);
        int height = (Integer) PrefUtils.get(context, "pref_live_resolution_height_key", 1280);
        int bitrate = (Integer) PrefUtils.get(context, "pref_live_rate_key", 2500);
        LiveLogger.log("LIVE", "publish " + width + "x" + height + " " + bitrate + "kbps to " + eventData.getIngestionAddress());
        // Any earlier publisher is stopped first, so at most one publishes at a time.
        stopPublishing();
        publisher = new RtmpPublisher();
        // Both callbacks go through notifyListener, which re-posts them to the main thread.
        publisher.start(eventData.getIngestionAddress(), width, height, bitrate, new RtmpPublisher.Listener() {
            @Override
            public void onConnected() {
                notifyListener(0);
            }

            @Override
            public void onFailed(String reason) {
                LiveLogger.logError("LIVE", "publish failed: " + reason);
                notifyListener(1);
            }
        });
    }

    /**
     * Codes: 0 calls onConnected, 1 calls onPublishFail, and any other value calls onLiveFailed.
     */
    private void notifyListener(final int what) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the runnable runs, so a listener cleared after posting
                // receives nothing.
                if (listener == null) {
                    return;
                }
                if (what == 0) {
                    listener.onConnected();
                } else if (what == 1) {
                    listener.onPublishFail();
                } else {
                    listener.onLiveFailed();
                }
            }
        });
    }

    private void stopPublishing() {
        if (publisher != null) {
            publisher.stop();
            publisher = null;
        }
    }

    /** Capture was refused: nothing is published, the created broadcast is kept for a retry. */
    public void cancelLive() {
        // Only the publisher stops. eventData and liveStatus are left as they are, so startLive
        // can be called again.
        stopPublishing();
    }

    /**
     * Ends the session: stops publishing and the chat, hides the live float and, when the
     * broadcast went live, completes it on YouTube.
     */
    public void stopLive() {
        // Publishing stops first. Chat, the live float and notifications are then torn down, and
        // the regular float views are shown again.
        stopPublishing();
        YoutubeChatManager.getInstance().stopPolling();
        YoutubeChatManager.getInstance().release();
        ChatFloatManager.getInstance().hideChatView();
        FloatWindowHelper.getInstance(context).hide();
        RecordNotifier.getInstance(context).cancelNotifications();
        FloatWindowManager.getInstance(context).showFloatViews(true);
        // Copied to a final local because eventData is cleared a few lines below while the
        // background thread may still need it.
        final EventData endedEvent = eventData;
        // A broadcast that never reached LIVE is not completed on YouTube.
        if (endedEvent != null && liveStatus == LiveStatus.LIVE) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context,
                                Arrays.asList(YoutubeAuth.SCOPES)).setBackOff(new ExponentialBackOff());
                        credential.setSelectedAccountName(YoutubeAuth.getAccountName(context));
                        YoutubeBroadcastHelper.transitionToComplete(YoutubeAuth.buildService(context, credential),
                                endedEvent.getEventId());
                    } catch (Exception e) {
                        // Failures are only logged. The local state has already been reset by
                        // then, so nothing retries.
                        LiveLogger.logError("LIVE", "complete failed: " + e);
                    }
                }
            }, "live_complete").start();
        }
        // Runs immediately, without waiting for the completion thread, so a new live can start at
        // once.
        eventData = null;
        liveStatus = LiveStatus.IDLE;
    }

    /** The broadcast is live: show the live notification (stop, chat) and the live float. */
    public void notifyLiveStarted() {
        // Shows the live notification before the live float.
        RecordNotifier.getInstance(context).showLivingNotification();
        showLiveFloat();
    }

    public void showLiveFloat() {
        FloatWindowHelper.getInstance(context).show();
    }
}
