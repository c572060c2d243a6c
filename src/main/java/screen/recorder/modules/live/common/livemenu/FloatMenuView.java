/*
 * Inflates the live arc menu on the first initMenu call and wires its two buttons. One button
 * stops the YouTube live through YoutubeManager. The other shows or hides the chat window together
 * with chat polling. Until initMenu has run, the visibility, toggle and angle methods do nothing
 * because menuLayout is still null.
 */
package screen.recorder.modules.live.common.livemenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import screen.recorder.R;
import screen.recorder.modules.live.common.chatfloat.ChatFloatManager;
import screen.recorder.modules.live.platforms.youtube.YoutubeChatManager;
import screen.recorder.modules.live.platforms.youtube.YoutubeManager;

/**
 * The arc menu of the live float: stop the live, show or hide the chat. It hides itself when a
 * collapse animation ends.
 */
public class FloatMenuView extends FrameLayout {
    private PathMenuLayout menuLayout;

    public FloatMenuView(Context context) {
        super(context);
    }

    public void initMenu() {
        // Repeated calls return early, so the layout is never inflated twice and the listeners are
        // set only once.
        if (menuLayout != null) {
            return;
        }
        LayoutInflater.from(getContext()).inflate(R.layout.live_float_view_menu, this);
        menuLayout = (PathMenuLayout) findViewById(R.id.path_menu);
        menuLayout.setOnListenerAllAnimationsEnd(new PathMenuLayout.OnAllAnimationsEndListener() {
            @Override
            public void onAllAnimationsEnd() {
                // Checked when the layout's animations have all ended. The layout is made
                // invisible only if it is no longer expanded.
                if (!menuLayout.isExpanded()) {
                    setMenuVisibility(INVISIBLE);
                }
            }
        });
        findViewById(R.id.iv_live_stop).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                YoutubeManager.getInstance(getContext()).stopLive();
            }
        });
        findViewById(R.id.iv_live_chat).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatFloatManager chatManager = ChatFloatManager.getInstance();
                // Hiding stops polling first. Showing opens the window and then starts polling
                // only if it is not already running, so there is never a second poll.
                if (chatManager.isShowing()) {
                    YoutubeChatManager.getInstance().stopPolling();
                    chatManager.hideChatView();
                } else {
                    chatManager.showChatView();
                    if (!YoutubeChatManager.getInstance().isPolling()) {
                        YoutubeChatManager.getInstance().startPolling();
                    }
                }
            }
        });
    }

    public void setMenuVisibility(int visibility) {
        if (menuLayout != null) {
            menuLayout.setVisibility(visibility);
        }
    }

    public void toggleMenu(boolean animate, int position) {
        if (menuLayout != null) {
            menuLayout.toggle(animate, position);
        }
    }

    public void setAngleRange(float startAngle, float endAngle, int position) {
        if (menuLayout != null) {
            menuLayout.setAngleRange(startAngle, endAngle, position);
        }
    }
}
