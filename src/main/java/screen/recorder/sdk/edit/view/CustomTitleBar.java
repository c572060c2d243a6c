/*
 * Builds a title bar in code: a FrameLayout holding a back TextView pinned to the start edge at
 * full height and a title TextView in the centre. Clicks on either view are forwarded to one
 * TitleBarClickListener, if one is set. onRightClick is not called here, because the bar has no
 * right item.
 */
package screen.recorder.sdk.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import screen.recorder.R;
import screen.recorder.sdk.edit.listener.TitleBarClickListener;

/** Title bar: back item on the left, title in the centre. */
public class CustomTitleBar extends FrameLayout {
    private final TextView backView;
    private final TextView centerView;
    private TitleBarClickListener listener;

    public CustomTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(getResources().getColor(R.color.title_bar_bg));
        backView = new TextView(context);
        backView.setText(R.string.title_bar_back);
        backView.setGravity(Gravity.CENTER_VERTICAL);
        // Padding is in raw pixels, not dp.
        backView.setPadding(24, 0, 24, 0);
        // Full height makes the whole left strip tappable, not just the text.
        addView(backView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START));
        centerView = new TextView(context);
        centerView.setTextSize(18);
        addView(centerView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The listener is read at click time, so it can be set after construction; with no
        // listener set, clicks do nothing.
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBackClick();
                }
            }
        });
        centerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCenterClick();
                }
            }
        });
    }

    public void setTextCenter(int resId) {
        centerView.setText(resId);
    }

    /**
     * Takes a View visibility constant and applies it to the back text view.
     */
    public void setBackImageVisible(int visibility) {
        backView.setVisibility(visibility);
    }

    public void setOnTitleBarClickListener(TitleBarClickListener listener) {
        this.listener = listener;
    }
}
