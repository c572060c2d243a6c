/*
 * Builds the floating live-chat panel. It holds a message list, a comment counter, a text box with
 * a send button, and show and close controls. The manager pushes message batches in through
 * updateMessages; the adapter stores them and the list renders them. The expanded flag decides
 * whether a batch is accepted: appends only while expanded, clears only while collapsed. Sending
 * hands the text to the chat manager and swaps the send icon for a spinner, and a ChatErrorEvent
 * from the event bus swaps them back. Taps on the text box and back presses ask the manager to
 * switch the window between input mode and its default layout, and release drops the bus
 * registration and listeners.
 */
package screen.recorder.modules.live.common.chatfloat;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

import screen.recorder.R;
import screen.recorder.Thirdparty.CircleProgressBar;
import screen.recorder.common.util.EventLogger;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.modules.live.common.log.LiveLogger;
import screen.recorder.modules.live.platforms.youtube.YoutubeChatManager;
import screen.recorder.modules.live.platforms.youtube.event.ChatErrorEvent;
import screen.recorder.modules.live.platforms.youtube.entity.ChatMessage;

public class ChatContentView extends FrameLayout {

    private Context context;
    private RelativeLayout commentsLayout;
    private TextView chatCountText;
    private ImageView closeButton;
    private ImageView sendButton;
    private ChatEditText editText;
    private ImageView showButton;
    private RelativeLayout sendLayout;
    private CircleProgressBar sendProgressBar;
    private ListView listView;
    private ChatMessageAdapter adapter;
    /**
     * True while the panel shows its list. The show and close buttons set it, and updateMessages
     * reads it to choose which batches to apply. Starts true.
     */
    private boolean expanded = true;

    /**
     * Keeps messages in arrival order and builds one row per message, reusing recycled rows
     * through a holder stored in the row's tag.
     */
    private class ChatMessageAdapter extends BaseAdapter {
        private List<ChatMessage> messages = new ArrayList<>();

        public int getMessageCount() {
            if(messages != null) {
                return messages.size();
            }

            return 0;
        }

        /**
         * With clear true the stored list is emptied before appending, and a null list empties it
         * whatever clear says. For example, two calls with three messages each and clear false
         * leave six rows, and a later call with an empty list and clear true leaves none.
         * notifyDataSetChanged makes the ListView ask for the count again and redraw.
         */
        public void addMessages(List<ChatMessage> chatMessages, boolean clear) {
            if(clear) {
                messages.clear();
            }

            if(chatMessages != null) {
                messages.addAll(chatMessages);
            } else {
                messages.clear();
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if(messages != null) {
                return messages.size();
            }

            return 0;
        }

        @Override
        public Object getItem(int i) {
            // An empty list yields null instead of a lookup.
            if(messages.size() > 0)
                return messages.get(i);
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id, so ids follow position rather than the message.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A null view means no recycled row is available, so the row layout is inflated and
            // its two text views are cached in a holder set as the tag. A recycled row gets its
            // holder back from the tag and skips findViewById.
            MessageViewHolder holder = null;
            if(view == null) {
                view = View.inflate(context, R.layout.ytb_chat_content_item_layout, null);
                holder = new MessageViewHolder();
                holder.nameText = (TextView) view.findViewById(R.id.tv_name);
                holder.messageText = (TextView) view.findViewById(R.id.tv_msg);

                view.setTag(holder);
            } else {
                holder = (MessageViewHolder) view.getTag();
            }

            ChatMessage message = messages.get(i);
            holder.nameText.setText(message.authorName + " :");
            holder.messageText.setText(message.messageText);
            // Authors whose authorType equals 1 get the primary color for their name, and all
            // others get black. Both branches set a color because a recycled row would otherwise
            // keep the previous message's color.
            if(message.authorType == 1) {
                holder.nameText.setTextColor(context.getResources().getColor(R.color.primary_color));
            } else {
                holder.nameText.setTextColor(context.getResources().getColor(R.color.black));
            }

            return view;
        }

        public class MessageViewHolder {
            public TextView nameText;
            public TextView messageText;
        }
    }

    public ChatContentView(Context context) {
        super(context);

        this.context = context;

        View view = View.inflate(context, R.layout.ytb_live_chat_content_layout, null);
        // The inflated layout ends up as this frame's only child.
        removeAllViews();
        addView(view);
        // Registered here so a ChatErrorEvent can end the send spinner; release unregisters.
        registerEventBus();

        listView = (ListView) view.findViewById(R.id.rv_list);
        adapter = new ChatMessageAdapter();
        listView.setAdapter(adapter);
        listView.setClickable(false);

        sendLayout = (RelativeLayout) view.findViewById(R.id.rl_send);
        commentsLayout = (RelativeLayout) view.findViewById(R.id.rl_comments);
        chatCountText = (TextView) view.findViewById(R.id.tv_chat);
        closeButton = (ImageView) view.findViewById(R.id.iv_close);
        sendButton = (ImageView) view.findViewById(R.id.iv_send);
        editText = (ChatEditText) view.findViewById(R.id.et_msg);
        showButton = (ImageView) view.findViewById(R.id.iv_show);
        sendProgressBar = (CircleProgressBar) view.findViewById(R.id.iv_send_loading);

        // Sets the flag before showViews so later append batches are accepted again. Polling is
        // restarted if the close button stopped it.
        showButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                LiveLogger.log("LIVE", "show...");

                expanded = true;

                showViews();

                YoutubeChatManager youtubeChatManager = YoutubeChatManager.getInstance();
                if(!youtubeChatManager.isPolling()) {
                    youtubeChatManager.startPolling();
                }
            }
        });

        // Clears the flag first so the empty clear batch that clearChatMessages posts passes
        // updateMessages. Then polling stops, and the manager empties the list and collapses the
        // panel.
        closeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                LiveLogger.log("LIVE", "close...");
                expanded = false;

                YoutubeChatManager youtubeChatManager = YoutubeChatManager.getInstance();
                if (youtubeChatManager.isPolling()) {
                    youtubeChatManager.stopPolling();
                }

                ChatFloatManager.getInstance().clearChatMessages();
            }
        });

        sendButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                LiveLogger.log("LIVE", "send...");

                // Empty text leaves everything unchanged. Otherwise the send icon is hidden behind
                // a running spinner, polling is started if it is not running, the text goes to the
                // manager, and the box is cleared.
                if(editText != null) {
                    Editable editable = editText.getText();
                    if(editable != null) {
                        String message = editable.toString();
                        if(TextUtils.isEmpty(message)) {
                            return;
                        }
                        sendButton.setVisibility(View.INVISIBLE);
                        sendProgressBar.setVisibility(View.VISIBLE);
                        sendProgressBar.onAnimationStart();

                        YoutubeChatManager youtubeChatManager = YoutubeChatManager.getInstance();
                        if(!youtubeChatManager.isPolling()) {
                            youtubeChatManager.startPolling();
                        }
                        youtubeChatManager.sendMessage(editable.toString());
                        editText.setText("");

                        EventLogger.logEvent(ChatContentView.this.context, "live_comment_send");
                    }
                }
            }
        });

        Resources resources = chatCountText.getResources();
        // The fresh adapter has no messages, so the counter starts at zero.
        chatCountText.setText(resources.getString(R.string.ytb_live_chat_comments, adapter.getCount()));
        // Tapping the box first makes the window focusable through the manager. The keyboard
        // request is posted 200 ms later rather than run at once.
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatFloatManager.getInstance().enableInput();

                editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) editText.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, 16);
                    }
                }, 200);
            }
        });
        // A released back key in the box restores the default window parameters, which makes the
        // window unfocusable again.
        editText.setBackListener(new ChatEditText.BackPressListener() {
            @Override
            public void onBackPressed() {
                ChatFloatManager.getInstance().resetLayoutParams();
            }
        });
    }

    /**
     * Posted so the selection runs after the list has processed the data change. The null checks
     * inside run matter because release can null the fields before the post executes.
     */
    private void scrollToBottom() {
        if(listView == null) {
            return;
        }

        listView.post(new Runnable() {

            public void run() {
                if(listView == null) {
                    return;
                }

                if(adapter == null) {
                    return;
                }

                // Select the last row so it will scroll into view...
                listView.setSelection(adapter.getCount()-1);
            }
        });
    }

    /**
     * Reverses hideViews, then asks the manager to relayout the window, because its wrap-content
     * size depends on which children are visible.
     */
    private void showViews() {
        if(listView != null) {
            listView.setVisibility(View.VISIBLE);
        }
        if(sendLayout != null) {
            sendLayout.setVisibility(View.VISIBLE);
        }
        if(commentsLayout != null) {
            commentsLayout.setVisibility(View.VISIBLE);
        }
        if(showButton != null) {
            showButton.setVisibility(View.GONE);
        }

        ChatFloatManager.getInstance().updateLayout();
    }

    /**
     * Restores the send icon and stops and hides the spinner, ending the pending-send state.
     */
    private void resetSendState() {
        if(sendButton != null) {
            sendButton.setVisibility(View.VISIBLE);
        }
        if(sendProgressBar != null) {
            sendProgressBar.setVisibility(View.INVISIBLE);
            sendProgressBar.onAnimationEnd();
        }
    }

    private void registerEventBus() {
        if(!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
    }

    private void unregisterEventBus() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread because it changes views. Every ChatErrorEvent ends the pending
     * send, whichever message it concerns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void LiveChatInsertEvent(ChatErrorEvent event) {
        resetSendState();
    }

    /**
     * Unregisters from the bus, detaches listeners, stops the spinner and nulls most view fields.
     * Afterwards updateMessages and scrollToBottom return early on the nulls. editText and context
     * stay set.
     */
    public void release() {
        unregisterEventBus();
        if(showButton != null) {
            showButton.setOnClickListener(null);
        }
        if(closeButton != null) {
            closeButton.setOnClickListener(null);
        }
        if(sendButton != null) {
            sendButton.setOnClickListener(null);
        }
        if(sendProgressBar != null) {
            sendProgressBar.onAnimationEnd();
        }
        if(editText != null) {
            editText.setBackListener(null);
            editText.setOnClickListener(null);
        }

        sendLayout = null;
        commentsLayout = null;
        chatCountText = null;
        closeButton = null;
        showButton = null;
        sendButton = null;
        listView = null;
        adapter = null;
        sendProgressBar = null;
    }

    /**
     * Only two combinations change anything: an append (clear false) while expanded, or a clear
     * (clear true) while collapsed. An append shows the list and a clear hides it. In both cases
     * the counter shows the new total, and only appends store that total under chat_count.
     */
    public void updateMessages(final List<ChatMessage> messages, boolean clear) {
        if(messages == null) {
            return;
        }

        if(adapter == null) {
            return;
        }

        if(listView == null) {
            return;
        }

        // For example, after the close button expanded is false. A polled batch with clear false
        // is then dropped here, while the manager's empty clear batch is applied.
        if(expanded && clear) {
            return;
        }

        if(!expanded && !clear) {
            return;
        }

        adapter.addMessages(messages, clear);

        if(clear) {
            listView.setVisibility(GONE);
        } else {
            listView.setVisibility(VISIBLE);
        }

        scrollToBottom();

        int messageCount = adapter.getMessageCount();

        if(chatCountText != null) {
            Resources resources = chatCountText.getResources();
            chatCountText.setText(resources.getString(R.string.ytb_live_chat_comments, messageCount));
        }

        if(!clear) {
            //record current message's count;
            PrefUtils.putInt(context, "chat_count", messageCount);
        }
    }

    /**
     * Collapses the panel to the show button alone and relayouts the window so it shrinks to that
     * button.
     */
    public void hideViews() {
        if(listView != null) {
            listView.setVisibility(View.GONE);
        }
        if(sendLayout != null) {
            sendLayout.setVisibility(View.GONE);
        }
        if(commentsLayout != null) {
            commentsLayout.setVisibility(View.GONE);
        }
        if(showButton != null) {
            showButton.setVisibility(View.VISIBLE);
        }

        ChatFloatManager.getInstance().updateLayout();
    }

    /**
     * The window watches outside touches, so a tap outside the panel arrives as ACTION_OUTSIDE. It
     * is turned into a synthetic back-key release on the text box, which fires the box's back
     * listener and resets the window out of input mode.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            if(editText != null) {
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                editText.onKeyPreIme(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        }
        return super.onTouchEvent(event);
    }
}
