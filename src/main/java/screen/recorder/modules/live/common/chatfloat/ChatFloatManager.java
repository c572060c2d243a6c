/*
 * Owns the floating chat window. It creates a ChatContentView, adds it to the window manager as an
 * overlay, and forwards message batches and layout changes to it. The view calls back into this
 * singleton to relayout, to enable keyboard input and to restore default parameters, so both sides
 * share the view, window manager and layout params fields. Until showChatView has run, the other
 * methods return early or only log a caught exception. hideChatView removes the window and
 * releases everything, so the next showChatView builds a fresh view.
 */
package screen.recorder.modules.live.common.chatfloat;

import me.drakeet.support.toast.ToastCompat;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import screen.recorder.ScreenRecorderApplication;
import screen.recorder.modules.live.common.log.LiveLogger;
import screen.recorder.modules.live.platforms.youtube.entity.ChatMessage;
import screen.recorder.utils.PermissionHelper;

public class ChatFloatManager {
    private Context context;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private ChatContentView chatView;
    private boolean showing = false;

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed manager.
     */
    private static volatile ChatFloatManager instance;

    public static ChatFloatManager getInstance() {
        if(instance == null) {
            synchronized (ChatFloatManager.class) {
                if(instance == null) {
                    instance = new ChatFloatManager();
                }
            }
        }
        return instance;
    }

    public ChatFloatManager() {
        // Stores the application context rather than any caller's context.
        context = ScreenRecorderApplication.getInstance().getApplicationContext();
    }

    /**
     * Whatever release throws, the finally block drops the view and window state and marks the
     * panel hidden, so the next showChatView starts from scratch.
     */
    private void releaseViews() {
        try {
            if(chatView != null) {
                chatView.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            windowManager = null;
            layoutParams = null;
            chatView = null;
            showing = false;
        }
    }

    private WindowManager getWindowManager() {
        if(windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    /**
     * By default the window cannot take key input or the keyboard. Touches outside it pass through
     * but are reported to it as ACTION_OUTSIDE, and it wraps its content at the bottom-left.
     * Android O and later get the application-overlay type; older releases get the system-alert
     * type.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        params.format = PixelFormat.RGBA_8888;
        params.alpha = 1.0f;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

        return params;
    }

    /**
     * Posted so the view and window changes run on the view's thread. The catch covers only the
     * scheduling, not the work done inside run, so run does nothing once hideChatView has released
     * the view.
     */
    public void updateChatMessages(final List<ChatMessage> messages) {
        if(messages == null) {
            return;
        }

        if(chatView == null) {
            return;
        }

        try {
            chatView.post(new Runnable() {
                @Override
                public void run() {
                    if(chatView == null) {
                        return;
                    }
                    chatView.updateMessages(messages, false);
                    // Relayouts because new rows change the window's wrap-content height.
                    windowManager.updateViewLayout(chatView, layoutParams);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LiveLogger.log("LIVE", "refreshChatContent exception: " + e.toString());
        }
    }

    /**
     * Without overlay permission a toast is shown and nothing is added. Otherwise the view and
     * params are reused if present, and showing becomes true only after addView returns.
     */
    public void showChatView() {
        if(!PermissionHelper.canDrawOverlays(context)) {
            ToastCompat.makeText(context, context.getResources().getString(R.string.permission_prompt_alert_window), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            if(chatView == null) {
                chatView = new ChatContentView(context);
            }

            if(layoutParams == null) {
                layoutParams = createLayoutParams();
            }

            if(windowManager == null) {
                windowManager = getWindowManager();
            }

            windowManager.addView(chatView, layoutParams);
            showing = true;
        } catch (Exception e) {
            e.printStackTrace();
            LiveLogger.log("LIVE", "showChatContentView exception: " + e.toString());
        }
    }

    /**
     * A removal failure is logged, and releaseViews runs in every case, so no view reference
     * survives a hide.
     */
    public void hideChatView() {
        try {
            if (windowManager != null) {
                windowManager.removeView(chatView);
            }
            showing = false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseViews();
        }
    }

    /**
     * Posts an empty clear batch and then collapses the panel. The batch is applied only when the
     * view's expanded flag is already false, as it is after the close button.
     */
    public void clearChatMessages() {
        if(chatView == null) {
            return;
        }

        try {
            chatView.post(new Runnable() {
                @Override
                public void run() {
                    if(chatView == null) {
                        return;
                    }
                    chatView.updateMessages(new ArrayList<ChatMessage>(), true);
                    chatView.hideViews();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LiveLogger.log("LIVE", "refreshChatContent exception: " + e.toString());
        }
    }

    /**
     * Called by the view after its visibility changes. Before showChatView or after hideChatView
     * the null window manager throws, and the exception is only logged.
     */
    public void updateLayout() {
        try {
            windowManager.updateViewLayout(chatView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
            LiveLogger.log("LIVE", "refreshChatContent exception: " + e.toString());
        }
    }

    /**
     * Clears both focus-related flags so the window can take key input and the keyboard, and
     * re-centers it vertically. The params object is the one the view was added with, so the
     * change is applied to it in place.
     */
    public void enableInput() {
        try {
            layoutParams.flags = layoutParams.flags & (~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            layoutParams.flags = layoutParams.flags & (~WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;

            windowManager.updateViewLayout(chatView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
            LiveLogger.log("LIVE", "refreshChatContent exception: " + e.toString());
        }
    }

    /**
     * Replaces the params with fresh defaults. This undoes enableInput and moves the window back
     * to the bottom-left.
     */
    public void resetLayoutParams() {
        try {
            layoutParams = null;
            layoutParams = createLayoutParams();
            windowManager.updateViewLayout(chatView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
            LiveLogger.log("LIVE", "refreshChatContent exception: " + e.toString());
        }
    }

    public boolean isShowing() {
        return showing;
    }
}
