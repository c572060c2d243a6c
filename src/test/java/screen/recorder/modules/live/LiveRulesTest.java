/*
 * Robolectric tests that drive the live-streaming code through its screens, singletons and the
 * default EventBus, using the inherited signIn, server, client and waitFor helpers. Each test
 * checks the effect: dialogs, toasts, requests stored on the server, saved settings, chat list
 * contents or posted events. Error handling is driven by posting BroadcastErrorEvents built by
 * apiError, and chat polling is timed by advancing the main looper's clock. The last test uses its
 * own MockHttpTransport and runs the stream wait on a separate thread.
 */
package screen.recorder.modules.live;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;
import com.google.api.services.youtube.model.LiveChatTextMessageDetails;
import com.google.api.services.youtube.model.LiveStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import screen.recorder.R;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.modules.live.common.chatfloat.ChatContentView;
import screen.recorder.modules.live.common.chatfloat.ChatFloatManager;
import screen.recorder.modules.live.common.livemenu.PathMenuLayout;
import screen.recorder.modules.live.common.signin.PlusSignInManager;
import screen.recorder.modules.live.platforms.youtube.YoutubeAuth;
import screen.recorder.modules.live.platforms.youtube.YoutubeBroadcastHelper;
import screen.recorder.modules.live.platforms.youtube.YoutubeChatManager;
import screen.recorder.modules.live.platforms.youtube.YoutubeManager;
import screen.recorder.modules.live.platforms.youtube.activity.YoutubeCreateLiveActivity;
import screen.recorder.modules.live.platforms.youtube.activity.YoutubeLiveEnableActivity;
import screen.recorder.modules.live.platforms.youtube.activity.YoutubeSettingActivity;
import screen.recorder.modules.live.platforms.youtube.entity.ChatMessage;
import screen.recorder.modules.live.platforms.youtube.event.BroadcastErrorEvent;
import screen.recorder.modules.live.platforms.youtube.event.StreamErrorEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the live jobs rest on: what the create screen sends, its error reasons, the chat polling interval,
 * stored settings, logout, closing the chat window, the live menu's animation, the wait for the stream.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveRulesTest extends LiveTestBase {

    /**
     * Builds the error event a failed API call would carry: a 403 GoogleJsonResponseException
     * whose JSON details hold a single error with the given reason.
     */
    static BroadcastErrorEvent apiError(String reason) {
        GoogleJsonError.ErrorInfo info = new GoogleJsonError.ErrorInfo();
        info.setReason(reason);
        GoogleJsonError details = new GoogleJsonError();
        details.setCode(403);
        details.setErrors(Collections.singletonList(info));
        BroadcastErrorEvent event = new BroadcastErrorEvent();
        // The builder supplies the HTTP status and message, and details supplies the parsed error
        // body with its reason list.
        event.setException(new GoogleJsonResponseException(
                new HttpResponseException.Builder(403, "Forbidden", new HttpHeaders()), details));
        return event;
    }

    @Test
    public void createScreenHandlesEachErrorReason() throws Exception {
        signIn();
        // With live streaming disabled on the server, starting a broadcast fails and the screen
        // must offer the enable-live dialog.
        server.setLiveStreamingEnabled(false);
        YoutubeCreateLiveActivity activity = Robolectric.setupActivity(YoutubeCreateLiveActivity.class);
        activity.findViewById(R.id.iv_start_live).performClick();
        waitFor("enable-live dialog", 10000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null);
        // The manager records error code 1000 for this case.
        assertEquals(1000, YoutubeManager.getInstance(app).getErrorCode());
        // The dialog's ok button opens the screen for enabling live streaming.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(YoutubeLiveEnableActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The dialog is kept so the test can show that later errors open no new dialog.
        Dialog enableDialog = ShadowDialog.getLatestDialog();
        // The livePermissionBlocked reason maps to the third failure message, shown as a toast
        // only.
        EventBus.getDefault().post(apiError("livePermissionBlocked"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.ytb_live_failed_reason_3), ShadowToast.getTextOfLatestToast());
        assertSame(enableDialog, ShadowDialog.getLatestDialog());

        // An event with no exception falls back to the first failure message.
        EventBus.getDefault().post(new BroadcastErrorEvent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.ytb_live_failed_reason_1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createScreenSendsDefaultTitleCappedDescriptionAndStoredSettings() throws Exception {
        // Width 480 and "normal" latency are stored before the screen opens, so it starts with
        // these settings.
        PrefUtils.put(app, "pref_live_resolution_width_key", 480);
        PrefUtils.put(app, "pref_live_latency_key", "normal");
        signIn();
        YoutubeCreateLiveActivity activity = Robolectric.setupActivity(YoutubeCreateLiveActivity.class);
        // 6200 characters. The broadcast is expected to carry only the first 5000.
        char[] longText = new char[6200];
        Arrays.fill(longText, 'd');
        ((EditText) activity.findViewById(R.id.et_live_desc)).setText(new String(longText));
        activity.findViewById(R.id.iv_start_live).performClick();
        final YoutubeManager manager = YoutubeManager.getInstance(app);
        waitFor("broadcast created", 10000, () -> manager.getEventData() != null);

        LiveBroadcast broadcast = broadcast(manager.getEventData().getEventId());
        // The title field is left empty, so the hint text becomes the title.
        assertEquals(app.getString(R.string.ytb_live_stream_title_hint), broadcast.getSnippet().getTitle());
        assertEquals(5000, broadcast.getSnippet().getDescription().length());
        // "normal" latency leaves the low-latency flag unset rather than false.
        assertEquals(null, broadcast.getContentDetails().getEnableLowLatency());
        // The stream is read back from the server by its id to check the settings that were
        // actually sent.
        LiveStream stream = client().liveStreams().list("cdn").setId(manager.getEventData().getStreamId())
                .execute().getItems().get(0);
        assertEquals("480p", stream.getCdn().getFormat());
        // The stored ingestion address is the server's address, then "/", then the stream name.
        assertEquals(manager.getEventData().getIngestionAddress(), stream.getCdn().getIngestionInfo().getIngestionAddress()
                + "/" + stream.getCdn().getIngestionInfo().getStreamName());
    }

    @Test
    public void chatWaitsTheIntervalTheServerAsksFor() throws Exception {
        // The server asks clients to wait 60 seconds between chat polls.
        server.setPollingIntervalMillis(60000);
        signIn();
        String chatId = createBroadcast("Slow chat").getEvent().getSnippet().getLiveChatId();
        ChatFloatManager.getInstance().showChatView();
        YoutubeChatManager.getInstance().startPolling();
        // The manager's private pollingInterval field is read by reflection; it holds 60000 once
        // the first poll has taken the server's value.
        waitFor("first poll", 5000, () -> ReflectionHelpers.<Long>getField(YoutubeChatManager.getInstance(),
                "pollingInterval") == 60000L);

        LiveChatMessage message = new LiveChatMessage().setSnippet(new LiveChatMessageSnippet()
                .setType("textMessageEvent").setLiveChatId(chatId)
                .setTextMessageDetails(new LiveChatTextMessageDetails().setMessageText("from a viewer")));
        // The message is inserted after the first poll, so only a later poll can bring it in.
        client().liveChatMessages().insert("snippet", message).execute();
        ChatContentView chatView = ReflectionHelpers.getField(ChatFloatManager.getInstance(), "chatView");
        final ListView list = chatView.findViewById(R.id.rv_list);
        // 30 seconds of main-looper time is less than the 60-second interval, so no poll may run
        // yet. The sleep and idle that follow let any wrongly started background poll deliver, and
        // the list must still be empty.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());

        // 30 + 31 = 61 seconds is past the interval, so the second poll runs and shows the
        // message.
        shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS);
        waitFor("second poll", 5000, () -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void settingsShowStoredLatencyAndLogoutSignsOut() throws Exception {
        // new String makes a separate String object, so the settings screen must compare the
        // stored latency by content, not by reference.
        PrefUtils.put(app, "pref_live_latency_key", new String("low"));
        signIn();
        // The create screen is opened first so the test can check that logging out closes it too.
        YoutubeCreateLiveActivity create = Robolectric.setupActivity(YoutubeCreateLiveActivity.class);
        YoutubeSettingActivity settings = Robolectric.setupActivity(YoutubeSettingActivity.class);
        TextView latencyTip = settings.findViewById(R.id.ytb_latency).findViewById(R.id.tv_tip);
        assertEquals(app.getString(R.string.ytb_live_latency_low), latencyTip.getText().toString());
        TextView account = settings.findViewById(R.id.ytb_account).findViewById(R.id.tv_desc);
        assertEquals(ACCOUNT, account.getText().toString());

        settings.findViewById(R.id.btn_logout).performClick();
        // The logout confirmation is a support-library AlertDialog; the cast gives access to its
        // positive button.
        android.support.v7.app.AlertDialog dialog =
                (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", YoutubeAuth.getAccountName(app));
        // After logout the sign-in manager is disconnected and both live screens are finishing.
        assertFalse(PlusSignInManager.getInstance(app).isConnected());
        assertTrue(create.isFinishing());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void chatUpdatesQueuedBeforeTheChatWindowClosesAreDropped() {
        // The update and clear calls come before hide, and the looper only runs afterwards, so any
        // work they posted runs after the window has closed and must not show it again.
        ChatFloatManager chat = ChatFloatManager.getInstance();
        chat.showChatView();
        chat.updateChatMessages(new ArrayList<ChatMessage>());
        chat.clearChatMessages();
        chat.hideChatView();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chat.isShowing());
    }

    @Test
    public void aMenuOfOneChildAnimatesItToItsSlot() {
        PathMenuLayout menu = new PathMenuLayout(app);
        // One child and a child size of 40. measure(0, 0) passes an unspecified spec of size 0 in
        // both directions, leaving the size up to the menu.
        menu.setChildSize(40);
        View child = new ImageView(app);
        menu.addView(child);
        menu.measure(0, 0);
        menu.layout(0, 0, menu.getMeasuredWidth(), menu.getMeasuredHeight());
        // The child's position while the menu is collapsed.
        int collapsedLeft = child.getLeft();
        int collapsedTop = child.getTop();

        // Opening the menu gives the child an animation.
        menu.toggle(true, 6);
        Animation animation = child.getAnimation();
        // The animation is set up for a 40 by 40 child in the menu's size. Its state is then read
        // 10 seconds after a start time of 0, which the test treats as its end.
        animation.initialize(40, 40, menu.getWidth(), menu.getHeight());
        animation.setStartTime(0);
        Transformation end = new Transformation();
        animation.getTransformation(10000, end);
        float[] values = new float[9];
        end.getMatrix().getValues(values);
        // After a new layout in the open state, the final translation must match the child's move
        // from its collapsed position to its slot, within 1 px.
        menu.requestLayout();
        menu.measure(0, 0);
        menu.layout(0, 0, menu.getMeasuredWidth(), menu.getMeasuredHeight());
        assertEquals(child.getLeft() - collapsedLeft, values[Matrix.MTRANS_X], 1f);
        assertEquals(child.getTop() - collapsedTop, values[Matrix.MTRANS_Y], 1f);
    }

    /** Records the stream wait's failures. */
    public static class StreamErrors {
        /**
         * The wait may post from its own thread, and EventBus's default mode calls subscribers on
         * the posting thread, so the list is written there while the test thread reads it.
         */
        final List<StreamErrorEvent> events = new CopyOnWriteArrayList<>();

        /**
         * Called for each StreamErrorEvent posted on the default bus while this object is
         * registered.
         */
        @Subscribe
        public void onError(StreamErrorEvent event) {
            events.add(event);
        }
    }

    @Test
    public void aStreamThatLeavesTheListFailsTheWait() throws Exception {
        // the stream is listed as ready once, then no longer (removed on the channel)
        final AtomicInteger lists = new AtomicInteger();
        // Every request, whatever its method or URL, receives the next list: the first is stream
        // s1 marked ready, and every later one is an empty list.
        MockHttpTransport transport = new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(String method, String url) {
                String items = lists.getAndIncrement() == 0 ? "[{\"id\":\"s1\",\"status\":{\"streamStatus\":\"ready\"}}]" : "[]";
                return new MockLowLevelHttpRequest(url).setResponse(new MockLowLevelHttpResponse()
                        .setContentType("application/json").setContent("{\"items\":" + items + "}"));
            }
        };
        // A YouTube client on this transport with no request initializer.
        final YouTube youtube = new YouTube.Builder(transport, GsonFactory.getDefaultInstance(), null)
                .setApplicationName("test").build();
        StreamErrors errors = new StreamErrors();
        // Registered before the wait starts, so no error posted by the wait is missed.
        EventBus.getDefault().register(errors);

        // The wait runs on a daemon thread, so a wait that never ends cannot keep the test JVM
        // alive.
        Thread wait = new Thread(() -> YoutubeBroadcastHelper.waitForStreamActive(youtube, "", "s1"));
        wait.setDaemon(true);
        wait.start();
        // After at most 5 seconds the wait must have returned, having posted exactly one stream
        // error.
        wait.join(5000);
        assertFalse(wait.isAlive());
        assertEquals(1, errors.events.size());
    }
}
