/*
 * Drives the YouTube live flow through Robolectric against the local API server that LiveTestBase
 * starts before each test. The flows are sign-in from the platform picker, the settings dialogs
 * and the preferences they write, creating a broadcast and going live from the create screen, a
 * chat message coming back through polling, and stopping from the live float. Tests that need an
 * account call signIn() first. The app's state is then checked against what client() reads back
 * from the server. Background HTTP work is awaited with waitFor, which keeps moving the main
 * looper so posted callbacks run.
 */
package screen.recorder.modules.live;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import screen.recorder.R;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.modules.floatview.FloatWindowManager;
import screen.recorder.modules.live.common.chatfloat.ChatContentView;
import screen.recorder.modules.live.common.chatfloat.ChatFloatManager;
import screen.recorder.modules.live.common.livemenu.FloatWindowHelper;
import screen.recorder.modules.live.platforms.SelectPlatformsActivity;
import screen.recorder.modules.live.platforms.youtube.YoutubeAuth;
import screen.recorder.modules.live.platforms.youtube.YoutubeChatManager;
import screen.recorder.modules.live.platforms.youtube.YoutubeManager;
import screen.recorder.modules.live.platforms.youtube.activity.YoutubeCreateLiveActivity;
import screen.recorder.modules.live.platforms.youtube.activity.YoutubeLoginActivity;
import screen.recorder.modules.live.platforms.youtube.activity.YoutubeSettingActivity;
import screen.recorder.modules.live.platforms.youtube.entity.EventData;
import screen.recorder.modules.screen.ScreenRecordManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live jobs against the YouTube Data API stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest extends LiveTestBase {
    @Test
    public void signInFromPlatformChoiceStoresAccountAndOpensCreateScreen() throws Exception {
        SelectPlatformsActivity select = Robolectric.setupActivity(SelectPlatformsActivity.class);
        select.findViewById(R.id.btn_youtube).performClick();
        // The click only queues the start; the shadow hands back that intent so the login screen
        // can be built from exactly what the picker sent.
        Intent login = shadowOf(select).getNextStartedActivity();
        assertEquals(YoutubeLoginActivity.class.getName(), login.getComponent().getClassName());

        // Idling the main looper after setup lets the login screen's queued sign-in callbacks run
        // before the stored account and the next screen are checked.
        YoutubeLoginActivity loginActivity = Robolectric.buildActivity(YoutubeLoginActivity.class, login).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The stored name must be the one account registered with the shadow AccountManager in
        // setUp, so sign-in picked that account.
        assertEquals(ACCOUNT, YoutubeAuth.getAccountName(app));
        assertEquals(YoutubeCreateLiveActivity.class.getName(),
                shadowOf(loginActivity).getNextStartedActivity().getComponent().getClassName());
        // The login screen finishes itself after handing off to the create screen, instead of
        // staying in the back stack.
        assertTrue(loginActivity.isFinishing());
    }

    @Test
    public void settingsDialogsWriteWhatTheLiveReads() throws Exception {
        YoutubeSettingActivity settings = Robolectric.setupActivity(YoutubeSettingActivity.class);
        // Each settings row opens a dialog, and getLatestDialog returns the one just shown, so
        // each radio button must be clicked before the next row is opened.
        settings.findViewById(R.id.ytb_resolution).performClick();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rb_resolution_480)).performClick();
        settings.findViewById(R.id.ytb_latency).performClick();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rb_latency_normal)).performClick();
        settings.findViewById(R.id.ytb_bit_rates).performClick();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rb_rate_1000)).performClick();

        // Both keys are read with a 0 default, so a value that was never written fails the check
        // instead of passing; the 480 choice writes 480 as width and 854 as height.
        assertEquals(480, PrefUtils.get(app, "pref_live_resolution_width_key", 0));
        assertEquals(854, PrefUtils.get(app, "pref_live_resolution_height_key", 0));
        assertEquals("normal", PrefUtils.get(app, "pref_live_latency_key", ""));
        assertEquals(1000, PrefUtils.get(app, "pref_live_rate_key", 0));
        // The tip is looked up inside the resolution row, because every row has its own tv_tip
        // view; it shows the label for the chosen value.
        TextView resolutionTip = settings.findViewById(R.id.ytb_resolution).findViewById(R.id.tv_tip);
        assertEquals("480p", resolutionTip.getText().toString());
    }

    @Test
    public void createAndGoLiveWithTypedTitle() throws Exception {
        signIn();
        // the user grants screen capture
        ReflectionHelpers.setField(ScreenRecordManager.getInstance(app), "mediaProjection", projection(app));
        FloatWindowManager.getInstance(app).showFloatWindow();
        View ball = ReflectionHelpers.getField(FloatWindowManager.getInstance(app), "ballView");
        // Idling runs any queued attach work before the ball's window state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ball.isAttachedToWindow());
        final YoutubeCreateLiveActivity activity = Robolectric.setupActivity(YoutubeCreateLiveActivity.class);
        ((EditText) activity.findViewById(R.id.et_live_title)).setText("Speedrun night");
        // Clicking start kicks off broadcast creation and streaming in the background, so nothing
        // is live yet when the click returns.
        activity.findViewById(R.id.iv_start_live).performClick();

        final YoutubeManager manager = YoutubeManager.getInstance(app);
        // Up to 40 seconds are allowed because going live waits on several HTTP round trips to the
        // local server while the looper is pumped.
        waitFor("live", 40000, () -> manager.getLiveStatus() == YoutubeManager.LiveStatus.LIVE);

        EventData data = manager.getEventData();
        // The broadcast is read back from the server rather than from the app, so the title and
        // status checks cover what the app actually sent.
        LiveBroadcast broadcast = broadcast(data.getEventId());
        assertEquals("Speedrun night", broadcast.getSnippet().getTitle());
        assertEquals("live", broadcast.getStatus().getLifeCycleStatus());
        // A bound stream id equal to the app's stream id shows that the broadcast was bound to the
        // same stream the app publishes to.
        assertEquals(data.getStreamId(), broadcast.getContentDetails().getBoundStreamId());
        // Only the status part is requested; an active status is what the server reports for the
        // stream id the app stored.
        LiveStream stream = client().liveStreams().list("status").setId(data.getStreamId()).execute().getItems().get(0);
        assertEquals("active", stream.getStatus().getStreamStatus());
        // Going live closes the create screen, shows the live float and detaches the ball; the
        // ball view object is kept so its return can be checked later.
        assertTrue(activity.isFinishing());
        assertTrue(FloatWindowHelper.getInstance(app).getMainView() != null);
        assertFalse(ball.isAttachedToWindow());

        // stopped from the live float, the float ball comes back and opens its menu
        FloatWindowHelper.getInstance(app).getMenuView().findViewById(R.id.iv_live_stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ball.isAttachedToWindow());
        // A click on the ball that came back must open the main menu, which is read through the
        // private mainMenuView field.
        ball.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((View) ReflectionHelpers.getField(FloatWindowManager.getInstance(app), "mainMenuView")).isAttachedToWindow());
    }

    @Test
    public void chatMessageSentIsPolledBackIntoTheChatWindow() throws Exception {
        signIn();
        // The broadcast is made through the app's helper, so YoutubeManager holds its event data
        // as it would after the create screen.
        createBroadcast("Chat show");
        ChatFloatManager.getInstance().showChatView();
        // Polling must be running before the send so that the message can come back; tearDown
        // stops it.
        YoutubeChatManager.getInstance().startPolling();
        ChatContentView chatView = ReflectionHelpers.getField(ChatFloatManager.getInstance(), "chatView");

        ((EditText) chatView.findViewById(R.id.et_msg)).setText("hello chat");
        chatView.findViewById(R.id.iv_send).performClick();

        final ListView list = chatView.findViewById(R.id.rv_list);
        // The row count is awaited instead of checked at once, because the message is expected to
        // arrive through a later poll that waitFor lets come due by moving the looper clock.
        waitFor("message shown", 10000, () -> list.getAdapter().getCount() == 1);
        // The list is never shown in a window here, so it is measured and laid out at 500 by 500
        // before a row is built from its adapter.
        list.measure(0, 0);
        list.layout(0, 0, 500, 500);
        // A null convertView makes the adapter inflate a fresh row for position 0, the single
        // message.
        TextView text = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_msg);
        assertEquals("hello chat", text.getText().toString());
    }

    @Test
    public void stopFromTheLiveFloatCompletesTheBroadcastAndEndsPublishing() throws Exception {
        signIn();
        final EventData data = createBroadcast("Short live");
        final YoutubeManager manager = YoutubeManager.getInstance(app);
        // The proxy projection lets publishing start without a real capture session.
        manager.startLive(projection(app));
        waitFor("stream active", 5000, () -> "active".equals(client().liveStreams().list("status")
                .setId(data.getStreamId()).execute().getItems().get(0).getStatus().getStreamStatus()));
        // The create screen is skipped: the broadcast is moved to live through the API, then the
        // manager's status is set and the start is notified, so the live float exists for the stop
        // click.
        client().liveBroadcasts().transition("live", data.getEventId(), "status").execute();
        manager.setLiveStatus(YoutubeManager.LiveStatus.LIVE);
        manager.notifyLiveStarted();
        shadowOf(Looper.getMainLooper()).idle();

        // Stopping runs in the background, so the broadcast and stream states are awaited below
        // instead of checked at once.
        FloatWindowHelper.getInstance(app).getMenuView().findViewById(R.id.iv_live_stop).performClick();

        waitFor("complete", 5000, () -> "complete".equals(broadcast(data.getEventId()).getStatus().getLifeCycleStatus()));
        waitFor("stream inactive", 5000, () -> "inactive".equals(client().liveStreams().list("status")
                .setId(data.getStreamId()).execute().getItems().get(0).getStatus().getStreamStatus()));
        // After the stop, the manager no longer reports living, the float view is gone and the
        // event data is cleared, so a later live starts with none of this state.
        assertFalse(manager.isLiving());
        assertEquals(null, FloatWindowHelper.getInstance(app).getMainView());
        assertEquals(null, manager.getEventData());
    }
}
