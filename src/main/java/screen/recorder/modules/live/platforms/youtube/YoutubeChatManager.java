package screen.recorder.modules.live.platforms.youtube;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.api.a.a.a.ad;
import com.google.api.a.a.a.ae;
import com.google.api.a.a.a.ag;
import com.google.api.a.a.a.ai;
import com.google.api.a.a.a.ap;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.u;
import com.google.api.client.util.k;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import screen.recorder.R;
import screen.recorder.ScreenRecorderApplication;
import screen.recorder.common.util.EventLogger2;
import screen.recorder.modules.live.common.chatfloat.ChatFloatManager;
import screen.recorder.modules.live.common.log.LiveLogger;
import screen.recorder.modules.live.platforms.youtube.entity.ChatMessage;
import screen.recorder.modules.live.platforms.youtube.event.ChatErrorEvent;

/**
 * Singleton with one worker thread. Message 0 fetches a chat page, and message 1 sends content.
 * Both run in order on that thread, so a send waits behind any fetch already running.
 */
public class YoutubeChatManager {
    /**
     * volatile so double-checked locking in getInstance never hands out a partly built instance.
     */
    private static volatile YoutubeChatManager instance;

    private com.google.api.a.a.a_2 service;
    private Context context = ScreenRecorderApplication.getInstance();

    private HandlerThread handlerThread;
    private ChatHandler handler;
    //default is false; when begin live, polling is true, when stop live, polling will become false
    private boolean polling = false;

    //default is null; start polling messages that current next page token will be null
    private String nextPageToken = null;
    //default is zero; default time is zero,will create by server
    private long pollingInterval = 0;

    public static YoutubeChatManager getInstance() {
        if (instance == null) {
            synchronized (YoutubeChatManager.class) {
                if (instance == null) {
                    instance = new YoutubeChatManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null, not an empty list, when a page has no items or the request fails. Items whose
     * entry, author part or details part is null are skipped.
     */
    private List<ChatMessage> listChatMessages2(String nextToken, long pollingTime) {
        LiveLogger.log("LIVE", "listChatMessages()...");

        List<ChatMessage> msg = null;
        try {
            String liveChatId = YoutubeManager.getInstance(context).getLiveChatId();

            LiveLogger.log("LIVE", "listChatMessages : liveChatId = " + liveChatId);
            ag response = getService().j().a(liveChatId,
                    "snippet, authorDetails")
                    .b(nextToken)
                    .a("items(authorDetails(channelId,displayName,isChatModerator,isChatOwner,isChatSponsor,profileImageUrl),snippet(displayMessage,textMessageDetails,superChatDetails,publishedAt)),nextPageToken,pollingIntervalMillis")
                    .d();

            List<ad> items = response.a();
            // save next page token and polling time for next polling
            nextPageToken = response.b();
            // Token and interval are stored before the empty check, so an empty page still moves
            // polling forward.
            pollingInterval = response.c();
            if (items == null) {
                return msg;
            }
            int count = items.size();
            if (count <= 0) {
                return msg;
            }
            msg = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                ad liveChatMessage = items.get(i);
                if (liveChatMessage != null) {
                    ai authorDetails = liveChatMessage.b();
                    ae details = liveChatMessage.a();
                    if (authorDetails != null) {
                        ChatMessage liveChatItem = new ChatMessage();
                        liveChatItem.message = authorDetails.a();

                        if (details != null) {
                            // The three boolean flags are stored as 1 or 0.
                            if (details.d()) {
                                liveChatItem.isModerator = 1;
                            } else {
                                liveChatItem.isModerator = 0;
                            }
                            if (details.c()) {
                                liveChatItem.isOwner = 1;
                            } else {
                                liveChatItem.isOwner = 0;
                            }
                            if (details.i()) {
                                liveChatItem.isSponsor = 1;
                            } else {
                                liveChatItem.isSponsor = 0;
                            }

                            liveChatItem.authorName = details.a();
                            liveChatItem.authorImageUrl = details.b();
                            msg.add(liveChatItem);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            //if exception we need to request new polling time
            nextPageToken = null;
            pollingInterval = 0;
            //clear handler message queue
            handler.removeMessages(0);
            LiveLogger.log("LIVE", "listChatMessages exception : " + e.toString());
        }
        return msg;
    }

    private void insertChatMessage(String content) {
        LiveLogger.log("LIVE", "insertLiveChatMessage()...");
        try {
            String liveChatId = YoutubeManager.getInstance(context).getLiveChatId();

            ad liveChatMessage = new ad();
            ai authorDetails = new ai();
            ap details = new ap();

            details.a(content);
            authorDetails.b("textMessageEvent");
            authorDetails.a(liveChatId);
            authorDetails.a(details);
            liveChatMessage.a(authorDetails);

            ad r = getService().j().a("snippet", liveChatMessage).d();
            EventLogger2.logEvent(context, "live_comment_done");
            LiveLogger.log("LIVE", "insert chat message success : " + r.toString());

        } catch (GoogleJsonResponseException e) {
            e.printStackTrace();
            LiveLogger.log("LIVE", "insert chat error : " + e.a().toString());
        } catch (Exception e) {
            e.printStackTrace();
            LiveLogger.log("LIVE", "insert chat error : " + e.toString());
        } finally {
            // posted whether sending succeeded or failed
            org.greenrobot.eventbus.c.a().d(new ChatErrorEvent());
        }
    }

    /**
     * Built lazily once, for the account name stored by YoutubeAuth. release2 clears it, so the
     * next call rebuilds it with the current account.
     */
    private com.google.api.a.a.a_2 getService() {
        if (service == null) {
            com.google.api.client.googleapis.extensions.android.gms.auth.a_2 credential = com.google.api.client.googleapis.extensions.android.gms.auth.a_2.a(context,
                    Arrays.asList(YoutubeAuth.SCOPES)
            ).a(new k());
            credential.a(YoutubeAuth.getAccountName(context));
            u transport = com.google.api.client.a.a.a.a_2.a();
            com.google.api.client.json.a.a_2 jsonFactory = com.google.api.client.json.a.a_2.a();

            service = new com.google.api.a.a.a_2.a_3(transport, jsonFactory, credential)
                    .k(context.getString(R.string.app_name))
                    .a();
        }
        return service;
    }

    public synchronized void sendMessage2(final String content) {
        LiveLogger.log("LIVE", "sendMessage()...");

        // Content is dropped when polling has never started.
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.obj = content;
        handler.sendMessage(msg);
    }

    public synchronized void startPolling() {
        /* polling messages */
        LiveLogger.log("LIVE", "pollChatMessage()...");
        if (handlerThread == null) {
            handlerThread = new HandlerThread("liveChat_thread");
        }
        handlerThread.start();
        handler = null;
        // A fresh handler on the thread's looper. The first fetch is queued at once.
        handler = new ChatHandler(handlerThread.getLooper());
        handler.sendEmptyMessage(0);
        polling = true;
    }

    public synchronized void stopPolling() {
        LiveLogger.log("LIVE", "stopChatMessage()...");
        if (handlerThread != null) {
            // quitSafely still runs messages already due. A fetch that finishes late is discarded
            // by the polling check in handleMessage.
            handlerThread.quitSafely();
        }
        if (handler != null) {
            handler.removeMessages(0);
        }
        handlerThread = null;
        polling = false;
        // reset next page token and polling time to start or end polling
        nextPageToken = null;
        pollingInterval = 0;

    }

    public boolean isPolling() {
        return polling;
    }

    /**
     * Does not quit the worker thread. It only resets paging state and drops the cached service.
     */
    public void release2() {
        LiveLogger.log("LIVE", "chat manager release()...");
        service = null;
        polling = false;
        nextPageToken = null;
        pollingInterval = 0;
    }

    private class ChatHandler extends Handler {
        public ChatHandler(Looper ls) {
            super(ls);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LiveLogger.log("LIVE", "MyHandler-->handleMessage-->threadid = " + Thread.currentThread().getId());
            switch (msg.what) {
                case 0:
                    List<ChatMessage> listMsg = listChatMessages2(nextPageToken, pollingInterval);
                    if (!polling) { // if we stopped polling,the extra response should be invalid
                        return;
                    }
                    ChatFloatManager.getInstance().updateChatMessages(listMsg);
                    //nextPageToken and pollingInterval has changed already becasue of server side reponse
                    LiveLogger.log("LIVE", "mNextPageToken = " + nextPageToken + "   mPollingTime = " + pollingInterval);
                    if (handler != null) {
                        // The delay is the server's interval. It is 0 after an error, which means
                        // an immediate re-fetch.
                        handler.sendEmptyMessageDelayed(0, pollingInterval);
                    }

                    break;
                case 1:
                    String content = (String) msg.obj;
                    insertChatMessage(content);
                    break;
                default:
                    break;
            }
        }
    }

}
