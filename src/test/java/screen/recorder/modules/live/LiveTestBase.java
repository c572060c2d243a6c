/*
 * Shared fixture for the live tests. setUp clears the app's singletons and the EventBus default,
 * starts a local YouTube API server, sets youtube.root.url to its root, registers one Google
 * account and grants overlay drawing. tearDown stops chat polling and the server and clears the
 * property. Tests then use signIn to connect and store the account, client() to query the server
 * as that account, createBroadcast to make a broadcast through the app's helper, projection() for
 * a capture object, and waitFor to pump the main looper while background work finishes.
 */
package screen.recorder.modules.live;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Looper;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveBroadcast;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import screen.recorder.modules.live.common.chatfloat.ChatFloatManager;
import screen.recorder.modules.live.common.livemenu.FloatWindowHelper;
import screen.recorder.modules.live.common.signin.PlusSignInManager;
import screen.recorder.modules.live.platforms.youtube.YoutubeAuth;
import screen.recorder.modules.live.platforms.youtube.YoutubeBroadcastHelper;
import screen.recorder.modules.live.platforms.youtube.YoutubeChatManager;
import screen.recorder.modules.live.platforms.youtube.YoutubeManager;
import screen.recorder.modules.live.platforms.youtube.activity.YoutubeCreateLiveActivity;
import screen.recorder.modules.live.platforms.youtube.entity.BroadcastConfig;
import screen.recorder.modules.live.platforms.youtube.entity.EventData;
import screen.recorder.modules.floatview.FloatWindowManager;
import screen.recorder.modules.screen.ScreenRecordManager;
import standin.youtube.YoutubeApiServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the live tests: the YouTube API stand-in server, a Google account, overlay permission. */
@RunWith(RobolectricTestRunner.class)
public abstract class LiveTestBase {
    /**
     * The one account registered in setUp; client() selects it and LiveTest compares the signed-in
     * name against it.
     */
    static final String ACCOUNT = "streamer@example.com";

    Application app;
    YoutubeApiServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static singletons survive from one test to the next even though each test gets a new
        // Application, so they are cleared before anything new is built.
        resetSingletons();
        server = YoutubeApiServer.start();
        System.setProperty("youtube.root.url", server.rootUrl());
        // The account is registered with the com.google type, the type Google accounts use.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        // Overlay drawing is granted so the float ball and live float windows can be attached.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // Polling is stopped before the server goes down, so no later poll goes to a server that
        // is no longer running.
        YoutubeChatManager.getInstance().stopPolling();
        server.stop();
        // Clearing the property keeps this server's URL from leaking into later test classes.
        System.clearProperty("youtube.root.url");
    }

    static void resetSingletons() {
        for (Class<?> c : new Class<?>[]{YoutubeManager.class, PlusSignInManager.class, YoutubeChatManager.class,
                ChatFloatManager.class, FloatWindowHelper.class, YoutubeCreateLiveActivity.class, ScreenRecordManager.class,
                FloatWindowManager.class}) {
            // Each listed class keeps its singleton in a static field named instance; nulling it
            // makes the next getInstance build a new one.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // Clearing EventBus's default instance drops subscribers registered during an earlier
        // test.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /** Runs the main looper until the condition holds; background work (HTTP, AsyncTask) runs meanwhile. */
    static void waitFor(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before any wait, so one that already holds returns at once;
        // otherwise each round costs about 20 ms, and a 5000 ms timeout gives roughly 250 rounds
        // before the AssertionError.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // the app's clock moves on with real time, so delayed messages (chat polling) come due
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    void signIn() throws Exception {
        final PlusSignInManager manager = PlusSignInManager.getInstance(app);
        // Sign-in is started without an activity, and the connection is polled for up to 2
        // seconds.
        manager.connect(null);
        waitFor("sign-in", 2000, () -> manager.isConnected());
        // The connected name is stored through YoutubeAuth, and LiveTest's first test reads it
        // back with getAccountName.
        YoutubeAuth.setAccountName(app, manager.getAccountName());
    }

    YouTube client() {
        // A new client is built on every call with the same scopes and service builder the app
        // uses, and with the test account selected.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(app, Arrays.asList(YoutubeAuth.SCOPES));
        credential.setSelectedAccountName(ACCOUNT);
        return YoutubeAuth.buildService(app, credential);
    }

    LiveBroadcast broadcast(String id) throws Exception {
        // Snippet, status and contentDetails are all requested so that the title, the life cycle
        // status and the bound stream id can be checked; get(0) expects the id to match a
        // broadcast.
        return client().liveBroadcasts().list("snippet,status,contentDetails").setId(id).execute().getItems().get(0);
    }

    static MediaProjection projection(Context context) {
        Object impl = Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        return new MediaProjection(context, (IMediaProjection) impl);
    }

    /** A broadcast created and bound by the app's helper, as the create screen makes it. */
    EventData createBroadcast(String title) {
        BroadcastConfig config = new BroadcastConfig.Builder().setTitle(title).setFormat("720p").build();
        // The event data is read from YoutubeManager right after the helper returns, so the
        // helper's work is expected to be finished by then.
        YoutubeBroadcastHelper.createLiveBroadcast(client(), config);
        return YoutubeManager.getInstance(app).getEventData();
    }
}
