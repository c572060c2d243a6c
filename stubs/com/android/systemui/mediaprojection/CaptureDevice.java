// Stand-in for the device's screen-capture grant: the system capture prompt
// (com.android.systemui/.mediaprojection.permission.MediaProjectionPermissionActivity) and the
// media projection service it hands out. Robolectric has neither, so
// MediaProjectionManager.getMediaProjection() would return null without it.
package com.android.systemui.mediaprojection;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.RemoteException;

/**
 * One capture grant. {@link #grant()} is the result Intent the system prompt returns when the user
 * allows capture; the projection built from it reports start and stop here, and stop() tells the
 * app's projection callbacks, as the system does when capture is revoked.
 */
public class CaptureDevice extends IMediaProjection.Stub {

    private IMediaProjectionCallback callback;
    private boolean valid = true;

    public static Intent grant() {
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new CaptureDevice());
        return data;
    }

    @Override
    public void start(IMediaProjectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void stop() throws RemoteException {
        if (!valid) return;
        valid = false;
        if (callback != null) callback.onStop();
    }

    @Override
    public boolean canProjectAudio() {
        return true;
    }

    @Override
    public boolean canProjectVideo() {
        return true;
    }

    @Override
    public boolean canProjectSecureVideo() {
        return false;
    }

    @Override
    public int applyVirtualDisplayFlags(int flags) {
        return flags;
    }

    @Override
    public void registerCallback(IMediaProjectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void unregisterCallback(IMediaProjectionCallback callback) {
        if (this.callback == callback) this.callback = null;
    }

    @Override
    public android.app.ActivityOptions.LaunchCookie getLaunchCookie() {
        return null;
    }

    @Override
    public int getTaskId() {
        return -1;
    }

    @Override
    public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {
    }

    @Override
    public void setTaskId(int taskId) {
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void notifyVirtualDisplayCreated(int displayId) {
    }
}
