package screen.recorder.sdk.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import screen.recorder.ScreenRecorderApplication;

/**
 * The stack of live screens (each {@link screen.recorder.modules.BaseActivity} joins it on create
 * and leaves on destroy): start a screen, close the top one, close all.
 */
public final class ActivityNavigator {

    private static final ActivityNavigator INSTANCE = new ActivityNavigator();

    private final List<Activity> stack = new ArrayList<>();

    private ActivityNavigator() {
    }

    public static ActivityNavigator getInstance() {
        return INSTANCE;
    }

    public synchronized void push(Activity activity) {
        stack.remove(activity);
        stack.add(activity);
    }

    public synchronized void remove(Activity activity) {
        stack.remove(activity);
    }

    /** Starts the screen, with the extras when given. */
    public void startActivity(Activity from, Class<?> target, Bundle extras) {
        Intent intent = new Intent(from, target);
        if (extras != null) {
            intent.putExtras(extras);
        }
        from.startActivity(intent);
    }

    /** Finishes the top screen; a top screen that is already finishing is left alone. */
    public synchronized void finishCurrentActivity() {
        if (stack.isEmpty()) {
            return;
        }
        Activity top = stack.get(stack.size() - 1);
        if (!top.isFinishing()) {
            top.finish();
        }
    }

    public synchronized void finishAll() {
        for (Activity activity : new ArrayList<>(stack)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        stack.clear();
    }

    /** Before the app is opened from the notification: close the open screens so it starts fresh. */
    public void prepareOpenApp() {
        finishAll();
    }

    /** Removes the app's recording notification (id 1000). */
    public void cancelNotification() {
        Context context = ScreenRecorderApplication.getInstance();
        if (context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(1000);
        }
    }
}
