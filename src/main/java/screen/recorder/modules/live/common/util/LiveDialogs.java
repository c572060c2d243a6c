package screen.recorder.modules.live.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

import screen.recorder.R;

public class LiveDialogs {
    /** A spinner the user cannot dismiss, shown while a live request runs. */
    public static Dialog createLoadingDialog(Activity activity) {
        Dialog dialog = new Dialog(activity, R.style.dialog);
        dialog.setContentView(new ProgressBar(activity));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
