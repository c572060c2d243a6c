/*
 * Extends EditText so that a released back key is reported to one registered listener before the
 * input method handles it, while the key still goes on to the default handling.
 */
package screen.recorder.modules.live.common.chatfloat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ChatEditText extends EditText {

    private BackPressListener backPressListener;

    public interface BackPressListener {
        void onBackPressed();
    }

    public ChatEditText(Context context) {
        super(context);
    }

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release fires the listener, so one press-and-release calls it once. super runs
        // in every case.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if(backPressListener != null) {
                backPressListener.onBackPressed();
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setBackListener(BackPressListener listener) {
        this.backPressListener = listener;
    }
}
