package screen.recorder.modules.screen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import screen.recorder.R;
import screen.recorder.modules.event.RecordingPrepareReady;
import screen.recorder.modules.event.RecordingServiceConnected;
import screen.recorder.modules.floatview.FloatWindowManager;
import screen.recorder.modules.live.platforms.youtube.YoutubeManager;
import screen.recorder.modules.service.ScreenRecordService;

/**
 * 录屏/截屏会话管理：绑定录屏服务，申请录屏权限，持有 MediaProjection，把请求交给服务。
 * One session: prepare (prompt) -> permission result -> RecordingServiceConnected ->
 * RecordingPrepareReady (posted once) -> startRecording / takeScreenshot -> release.
 */
public class ScreenRecordManager {

    private static volatile ScreenRecordManager instance;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ScreenRecordService service;
    private boolean bound;
    private MediaProjection mediaProjection;
    // 0 = record, 1 = screenshot
    private int actionType;
    private boolean fromFloatWindow;
    // set when a projection waits for the service to connect
    private boolean connectPending;
    // RecordingPrepareReady is posted at most once per session
    private boolean readyPosted;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!(binder instanceof ScreenRecordService.ServiceBinder)) return;
            service = ((ScreenRecordService.ServiceBinder) binder).getService();
            if (connectPending) {
                deliverProjection();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            bound = false;
        }
    };

    private ScreenRecordManager(Context context) {
        this.context = context;
    }

    public static ScreenRecordManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ScreenRecordManager.class) {
                if (instance == null) {
                    instance = new ScreenRecordManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private void bindService() {
        if (!bound) {
            bound = context.bindService(new Intent(context, ScreenRecordService.class), connection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    public boolean isRecording() {
        return service != null && service.isRecording();
    }

    public boolean isPaused() {
        return service != null && service.isPaused();
    }

    public boolean isLiving() {
        return YoutubeManager.getInstance(context).isLiving();
    }

    /**
     * Both recorders can pause: the standard one drops frames, the basic one starts a new segment.
     */
    public boolean isPauseSupported() {
        return true;
    }

    public boolean isFromFloatWindow() {
        return fromFloatWindow;
    }

    public void setFromFloatWindow(boolean fromFloatWindow) {
        this.fromFloatWindow = fromFloatWindow;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    /**
     * Starts a session: asks for capture unless a projection is already held.
     */
    public synchronized void prepare(Context ctx) {
        readyPosted = false;
        bindService();
        if (mediaProjection != null) {
            connectPending = true;
            if (service != null) deliverProjection();
            return;
        }
        Intent intent = new Intent(ctx, ScreenRecordPermissionPromptActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("record_type", actionType);
        intent.putExtra("in_order_to_live", false);
        ctx.startActivity(intent);
    }

    /**
     * Called synchronously from the prompt's finish(), so getMediaProjection() is set before the
     * prompt's caller reads it in onActivityResult.
     */
    public synchronized void sendRecordPermissionResult(Context ctx, Intent intent) {
        int resultCode = intent.getIntExtra("result_code", 0);
        Intent data = intent.getParcelableExtra("data");
        boolean live = intent.getBooleanExtra("in_order_to_live", false);
        if (resultCode == Activity.RESULT_OK && data != null) {
            MediaProjectionManager manager = (MediaProjectionManager) ctx.getApplicationContext()
                    .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mediaProjection = manager.getMediaProjection(resultCode, data);
            if (live) return;
            connectPending = true;
            bindService();
            if (service != null) deliverProjection();
        } else if (!live) {
            FloatWindowManager.getInstance(ctx).showFloatViews(true);
            release();
        }
    }

    private void deliverProjection() {
        connectPending = false;
        service.setMediaProjection(mediaProjection);
        EventBus.getDefault().post(new RecordingServiceConnected());
    }

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    public void onServiceConnected() {
        postPrepareReady();
    }

    private void postPrepareReady() {
        synchronized (this) {
            if (readyPosted || service == null) return;
            readyPosted = true;
        }
        EventBus.getDefault().post(new RecordingPrepareReady(actionType));
    }

    public void startRecording() {
        if (service == null || service.isRecording()) return;
        service.startRecording();
    }

    public void pauseRecording() {
        if (service != null) service.pauseRecording();
    }

    public void resumeRecording() {
        if (service != null) service.resumeRecording();
    }

    public void stopRecording() {
        if (service != null) service.stopRecording();
    }

    /**
     * Aborts the pending or running session; release() follows.
     */
    public void stop() {
        connectPending = false;
        stopRecording();
    }

    public void takeScreenshot() {
        if (service != null) service.takeScreenshot();
    }

    public void finishRecording() {
        if (service != null && !service.isRecording()) service.reset();
    }

    public void finishScreenShot() {
        if (service != null) service.stopScreenshot();
    }

    /**
     * Ends the session. A running recording keeps its projection (it is released once the
     * recording ends); otherwise the projection is stopped and the binding dropped.
     */
    public synchronized void release() {
        readyPosted = false;
        connectPending = false;
        if (isRecording()) return;
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (service != null) service.setMediaProjection(null);
    }

    /**
     * Low storage while recording: tell the user and stop, so what was recorded is saved.
     */
    public void onLowStorage(final Context ctx) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, ctx.getString(R.string.storage_not_enough_tip), Toast.LENGTH_SHORT).show();
            }
        });
        stopRecording();
    }
}
