/*
 * Runs chat for the current YouTube live broadcast on one background HandlerThread. Message 0
 * lists new chat messages, hands them to ChatFloatManager and reschedules itself after the
 * interval the server returned. Message 1 sends a text message. Each list call writes the page
 * token and interval that the next one reads, and both request kinds run only on that thread, so
 * they never overlap. startPolling must come before sendMessage, which drops text while no handler
 * exists. stopPolling ends the loop and resets paging, and release also drops the API client so it
 * is rebuilt on next use.
 */
package screen.recorder.modules.live.platforms.youtube;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageAuthorDetails;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;
import com.google.api.services.youtube.model.LiveChatTextMessageDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import screen.recorder.ScreenRecorderApplication;
import screen.recorder.common.util.EventLogger;
import screen.recorder.modules.live.common.chatfloat.ChatFloatManager;
import screen.recorder.modules.live.common.log.LiveLogger;
import screen.recorder.modules.live.platforms.youtube.entity.ChatMessage;
import screen.recorder.modules.live.platforms.youtube.event.ChatErrorEvent;

public class YoutubeChatManager {
    /**
     * volatile so that getInstance's double-checked locking never publishes a partly constructed
     * instance.
     */
    private static volatile YoutubeChatManager instance;

    private YouTube service;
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
     * Returns null when the response has no items or the request fails. Otherwise it returns one
     * ChatMessage per item that has both a snippet and author details; items lacking either are
     * skipped.
     */
    private List<ChatMessage> listChatMessages(String nextToken, long pollingTime) {
        LiveLogger.log("LIVE", "listChatMessages()...");

        List<ChatMessage> msg = null;
        try {
            String liveChatId = YoutubeManager.getInstance(context).getLiveChatId();

            LiveLogger.log("LIVE", "listChatMessages : liveChatId = " + liveChatId);
            LiveChatMessageListResponse response = getService().liveChatMessages().list(liveChatId,
                    "snippet, authorDetails")
                    .setPageToken(nextToken)
                    .setFields("items(authorDetails(channelId,displayName,isChatModerator,isChatOwner,isChatSponsor,profileImageUrl),snippet(displayMessage,textMessageDetails,superChatDetails,publishedAt)),nextPageToken,pollingIntervalMillis")
                    .execute();

            List<LiveChatMessage> items = response.getItems();
            // save next page token and polling time for next polling
            nextPageToken = response.getNextPageToken();
            pollingInterval = response.getPollingIntervalMillis();
            if (items == null) {
                return msg;
            }
            int count = items.size();
            if (count <= 0) {
                return msg;
            }
            msg = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                LiveChatMessage liveChatMessage = items.get(i);
                if (liveChatMessage != null) {
                    LiveChatMessageSnippet snippet = liveChatMessage.getSnippet();
                    LiveChatMessageAuthorDetails authorDetails = liveChatMessage.getAuthorDetails();
                    if (snippet != null) {
                        ChatMessage liveChatItem = new ChatMessage();
                        liveChatItem.messageText = snippet.getDisplayMessage();

                        if (authorDetails != null) {
                            // Each author flag is stored as 1 or 0 in the int fields of
                            // ChatMessage.
                            if (authorDetails.getIsChatModerator()) {
                                liveChatItem.isModerator = 1;
                            } else {
                                liveChatItem.isModerator = 0;
                            }
                            if (authorDetails.getIsChatOwner()) {
                                liveChatItem.isOwner = 1;
                            } else {
                                liveChatItem.isOwner = 0;
                            }
                            if (authorDetails.getIsChatSponsor()) {
                                liveChatItem.isSponsor = 1;
                            } else {
                                liveChatItem.isSponsor = 0;
                            }

                            // The broadcaster's own messages are highlighted.
                            liveChatItem.authorType = liveChatItem.isOwner;
                            liveChatItem.authorName = authorDetails.getDisplayName();
                            liveChatItem.authorImageUrl = authorDetails.getProfileImageUrl();
                            msg.add(liveChatItem);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Resetting the interval to 0 makes the handler's reschedule fire at once, and the
            // null token makes that retry request with no page token.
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

            LiveChatMessage liveChatMessage = new LiveChatMessage();
            LiveChatMessageSnippet snippet = new LiveChatMessageSnippet();
            LiveChatTextMessageDetails textDetails = new LiveChatTextMessageDetails();

            textDetails.setMessageText(content);
            // Sends a plain text message to the chat whose id YoutubeManager currently holds; a
            // success is also logged through EventLogger as live_comment_done.
            snippet.setType("textMessageEvent");
            snippet.setLiveChatId(liveChatId);
            snippet.setTextMessageDetails(textDetails);
            liveChatMessage.setSnippet(snippet);

            LiveChatMessage insertedMessage = getService().liveChatMessages().insert("snippet", liveChatMessage).execute();
            EventLogger.logEvent(context, "live_comment_done");
            LiveLogger.log("LIVE", "insert chat message success : " + insertedMessage.toString());

        } catch (GoogleJsonResponseException e) {
            e.printStackTrace();
            LiveLogger.log("LIVE", "insert chat error : " + e.getDetails().toString());
        } catch (Exception e) {
            e.printStackTrace();
            LiveLogger.log("LIVE", "insert chat error : " + e.toString());
        } finally {
            // posted whether sending succeeded or failed
            org.greenrobot.eventbus.EventBus.getDefault().post(new ChatErrorEvent());
        }
    }

    /**
     * Built lazily once, for the account name stored by YoutubeAuth. release clears it, so the
     * next call rebuilds it with the current account.
     */
    private YouTube getService() {
        if (service == null) {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context,
                    Arrays.asList(YoutubeAuth.SCOPES)
            ).setBackOff(new ExponentialBackOff());
            credential.setSelectedAccountName(YoutubeAuth.getAccountName(context));

            service = YoutubeAuth.buildService(context, credential);
        }
        return service;
    }

    public synchronized void sendMessage(final String content) {
        LiveLogger.log("LIVE", "sendMessage()...");

        // Before startPolling creates a handler, the text is dropped without notice. Otherwise the
        // send runs on the chat thread, queued behind any poll already in progress.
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
        // A thread is created only when none is held; stopPolling clears the field, so each start
        // after a stop gets a new thread.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("liveChat_thread");
        }
        handlerThread.start();
        handler = null;
        // The new handler replaces any previous one, so a poll still running on an older handler
        // sees handler != this and does not reschedule. The first poll is queued with no delay.
        handler = new ChatHandler(handlerThread.getLooper());
        handler.sendEmptyMessage(0);
        polling = true;
    }

    public synchronized void stopPolling() {
        LiveLogger.log("LIVE", "stopChatMessage()...");
        if (handlerThread != null) {
            // quitSafely lets messages that are already due finish but discards delayed ones,
            // which ends the rescheduled poll chain.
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
     * Clears the cached client and the paging state; the thread and handler are left as they are.
     */
    public void release() {
        LiveLogger.log("LIVE", "chat manager release()...");
        service = null;
        polling = false;
        nextPageToken = null;
        pollingInterval = 0;
    }

    private class ChatHandler extends Handler {
        public ChatHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LiveLogger.log("LIVE", "MyHandler-->handleMessage-->threadid = " + Thread.currentThread().getId());
            switch (msg.what) {
                case 0:
                    // Runs on the chat thread and blocks it for the duration of the network call.
                    List<ChatMessage> listMsg = listChatMessages(nextPageToken, pollingInterval);
                    if (!polling || handler != this) { // stopped, or replaced by a new start: the extra response is invalid
                        return;
                    }
                    // listMsg is null when there was nothing new or the request failed.
                    ChatFloatManager.getInstance().updateChatMessages(listMsg);
                    //nextPageToken and pollingInterval has changed already becasue of server side reponse
                    LiveLogger.log("LIVE", "mNextPageToken = " + nextPageToken + "   mPollingTime = " + pollingInterval);
                    if (handler != null) {
                        // Example: a response with pollingIntervalMillis 5000 schedules the next
                        // poll 5 s later. After a failure the interval is 0, so the retry is
                        // queued at once.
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
