/*
 * Builds and shows a push message as a Dialog with an overlay window type, filled from a PushData.
 * It shows the title, the content, an optional image loaded with Glide, an action button and a
 * close button. Any exception while building or showing the dialog is printed and swallowed, so a
 * failure leaves nothing on screen and the method returns normally.
 */
package screen.recorder.common.firebase.push;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import screen.recorder.R;

public class PushUtils {

    /**
     * Shows the push message as a floating window over the screen (the caller passes the
     * application context). Its button starts the payload's action with the payload url as data.
     */
    public static void showPushWindow(final Context context, final PushData data) {
        try {
            final Dialog window = new Dialog(context, R.style.dialog);
            View root = View.inflate(context, R.layout.push_window_layout, null);
            window.setContentView(root);
            window.getWindow().setLayout(context.getResources().getDimensionPixelSize(R.dimen.dialog_width),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            // TYPE_APPLICATION_OVERLAY is the overlay type from Android O on; earlier releases use
            // TYPE_PHONE.
            window.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE);

            ((TextView) root.findViewById(R.id.tv_push_title)).setText(data.title);
            ((TextView) root.findViewById(R.id.tv_push_content)).setText(data.content);
            ImageView image = (ImageView) root.findViewById(R.id.iv_push_image);
            // With no image url the image view is hidden, so the layout collapses instead of
            // leaving an empty slot.
            if (!TextUtils.isEmpty(data.image)) {
                Glide.with(context).load(data.image).into(image);
            } else {
                image.setVisibility(View.GONE);
            }
            root.findViewById(R.id.tv_push_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed before launching, so the window does not stay over the opened
                    // screen.
                    window.dismiss();
                    // The payload's action string becomes the intent action; the url, when
                    // present, becomes the data the target activity is matched on.
                    Intent intent = new Intent(data.action);
                    if (!TextUtils.isEmpty(data.url)) {
                        intent.setData(Uri.parse(data.url));
                    }
                    // This flag is needed to start an activity from a non-activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            root.findViewById(R.id.iv_push_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    window.dismiss();
                }
            });
            window.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
