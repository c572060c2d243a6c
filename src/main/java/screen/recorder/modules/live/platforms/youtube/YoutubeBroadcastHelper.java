package screen.recorder.modules.live.platforms.youtube;

import android.text.TextUtils;
import android.util.Log;

import com.google.api.a.a.a.ab;
import com.google.api.a.a.a.ar;
import com.google.api.a.a.a.av;
import com.google.api.a.a.a.aw;
import com.google.api.a.a.a.az;
import com.google.api.a.a.a.bb;
import com.google.api.a.a.a.bc;
import com.google.api.a.a.a.r;
import com.google.api.a.a.a.w;
import com.google.api.a.a.a.x;
import com.google.api.a.a.a.y;
import com.google.api.a.a.a.z;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import screen.recorder.ScreenRecorderApplication;
import screen.recorder.modules.live.common.log.LiveLogger;
import screen.recorder.modules.live.platforms.youtube.entity.BroadcastConfig;
import screen.recorder.modules.live.platforms.youtube.entity.EventData;
import screen.recorder.modules.live.platforms.youtube.event.BroadcastCreatedEvent;
import screen.recorder.modules.live.platforms.youtube.event.BroadcastErrorEvent;
import screen.recorder.modules.live.platforms.youtube.event.BroadcastLiveEvent;
import screen.recorder.modules.live.platforms.youtube.event.LiveStreamEnableSwitchToLiveEvent;
import screen.recorder.modules.live.platforms.youtube.event.StreamErrorEvent;

/**
 * Static helpers that take a broadcast through create, wait and the live and complete transitions.
 * Results reach callers as EventBus events, not return values.
 */
public class YoutubeBroadcastHelper {

    public static void transitionToLive(com.google.api.a.a.a_2 service, String broadcastId) throws IOException {
        try {
            // Fixed 10-second pause before going live. An interruption is only logged, and the
            // transition still runs.
            Thread.sleep(10 * 1000);
        } catch (InterruptedException e) {
            LiveLogger.logError("LIVE", "InterruptedException : " + e.toString());
        }

        // A failed transition propagates as IOException. BroadcastLiveEvent is posted only after
        // this request returns.
        service.i()
                .a("live", broadcastId, "status")
                .d();
        org.greenrobot.eventbus.c.a().d(new BroadcastLiveEvent());
    }

    /**
     * Blocks the calling thread and polls once a second until the broadcast matching broadcastId
     * reports "ready". Returns quietly if the first list is null or empty or has no match.
     * streamId is never read. Errors are only logged, and no event is posted.
     */
    public static void waitForBroadcastReady(com.google.api.a.a.a_2 youtube, String streamId, String broadcastId) {
        try {
            // Request the upcoming broadcasts with their life cycle status.
            com.google.api.a.a.a_2.c.c_2 liveBroadcastRequest =
                    youtube.i().a("id,status");
            // The field mask trims each item to its id and lifeCycleStatus, the only fields read
            // below.
            liveBroadcastRequest.a("items(id,status(lifeCycleStatus))");
            liveBroadcastRequest.d("all");
            liveBroadcastRequest.b("upcoming");
            y returnedListBroadcastResponse = liveBroadcastRequest.d();
            List<w> listLiveBroadcasts = returnedListBroadcastResponse.a();
            LiveLogger.log("LIVE", "checkLiveBroadcastStatus() ---> list = " + listLiveBroadcasts);
            if (listLiveBroadcasts == null || listLiveBroadcasts.size() <= 0) {
                return;
            }
            w liveBroadcast = null;
            for (w broadcast : listLiveBroadcasts) {
                if (TextUtils.equals(broadcastId, broadcast.a())) {
                    liveBroadcast = broadcast;
                    break;
                }
            }

            if (liveBroadcast != null) {
                // re-request the list every second until the broadcast is ready
                while (!liveBroadcast.c().a().equals("ready")) {
                    Thread.sleep(1000);

                    listLiveBroadcasts = liveBroadcastRequest.d().a();
                    for (w broadcast : listLiveBroadcasts) {
                        if (TextUtils.equals(broadcastId, broadcast.a())) {
                            liveBroadcast = broadcast;
                            break;
                        }
                    }
                    LiveLogger.log("LIVE", "LiveBroadcast state:" + liveBroadcast.c().a() + "\n   id = " + liveBroadcast.a() + "     " + broadcastId);
                }
            }

        } catch (GoogleJsonResponseException e) {
            LiveLogger.log("LIVE", "check --->Broad GoogleJsonResponseException code: " + e.a().b() + " : " + e.a().c() + "\n" + e.a().a().toString());
            e.printStackTrace();
        } catch (Exception t) {
            LiveLogger.log("LIVE", "check Exception: " + t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * The stream wait starts only after the broadcast wait returns, whether or not the broadcast
     * was found. Only broadcastId and streamName are passed on; streamId is not.
     */
    public static void waitForBroadcastAndStream(com.google.api.a.a.a_2 youtube, String streamId, String broadcastId, String streamName) {
        waitForBroadcastReady(youtube, "", broadcastId);
        waitForStreamActive(youtube, "", streamName);
    }

    public static void createLiveBroadcast(com.google.api.a.a.a_2 youtube, BroadcastConfig bcConfig) {
        // The quoted 'Z' is accurate only because the next line fixes the zone to UTC. Without it,
        // local time would be labelled as UTC.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Start time is 5 s ahead, e.g. 1,000,000 ms now gives 1,005,000 ms. eventDate is only
        // logged. The snippet gets the same instant as a DateTime.
        long startTime = System.currentTimeMillis() + 5000;
        Date date = new Date();
        date.setTime(startTime);
        String eventDate = f.format(date);
        LiveLogger.log("LIVE", String.format("Creating event: name='%s', description='%s', privacyStatus='%s', latency='%s', resolution='%s', format='%s', date='%s'.",
                bcConfig.name, bcConfig.description, bcConfig.privacyStatus, bcConfig.latency, bcConfig.resolution, bcConfig.format, eventDate));

        try {
            // [START create_broadcast]
            // 1. Create a snippet with title, description and start time.
            z broadcastSnippet = new z();
            // An empty name, description or tag is left unset, not sent as an empty string.
            if (!TextUtils.isEmpty(bcConfig.name)) {
                broadcastSnippet.b(bcConfig.name);
            }
            if (!TextUtils.isEmpty(bcConfig.description)) {
                broadcastSnippet.a(bcConfig.description);
            }

            if (!TextUtils.isEmpty(bcConfig.tag)) {
                bc tagCtx = new bc();
                bb tag = new bb();
                tagCtx.a(tag.a(bcConfig.tag));
                broadcastSnippet.a(tagCtx);
            }

            broadcastSnippet.a(new DateTime(date));

            x status = new x();
            az streamOption = new az();
            streamOption.a(false);
            status.a(streamOption);

            // Any latency other than "normal", including null, sets the extra status flag and
            // passes the latency string unchanged.
            if (!"normal".equals(bcConfig.latency)) {
                // 3. 激活低延时
                status.a(true);
                status.a(bcConfig.latency);
            }

            // 4. Set the broadcast's privacy status.
            ab privacyStatus = new ab();
            privacyStatus.a(bcConfig.privacyStatus);

            w broadcast = new w();
            broadcast.a("youtube#liveBroadcast");
            broadcast.a(broadcastSnippet);
            broadcast.a(privacyStatus);
            broadcast.a(status);

            // The returned copy supplies the id for the bind below. The local broadcast object has
            // none.
            w returnedBroadcast =
                    youtube.i().a("snippet,status,contentDetails", broadcast).d();
            LiveLogger.log("LIVE", "create broadcast success... : " + returnedBroadcast.toString());
            // [END create_broadcast]

            // [START create_stream]
            // 2. Create a snippet with the video stream's title.
            aw streamSnippet = new aw();
            // Unlike the snippet above, the stream name is set even when empty.
            streamSnippet.a(bcConfig.name);

            // 4. Create a CdnSettings object with the stream format and the ingestion type.
            com.google.api.a.a.a.a_2 cdnSettings = new com.google.api.a.a.a.a_2();
            cdnSettings.a(bcConfig.format);
            cdnSettings.b("rtmp");

            // 5. Create a video stream resource using the snippet and cdn objects that were
            //    initialized above.
            ar stream = new ar();
            stream.a("youtube#liveStream");
            stream.a(streamSnippet);
            stream.a(cdnSettings);

            ar returnedStream;
            // Create the API request to insert the live stream.
            returnedStream = youtube.k().a("snippet,cdn", stream).d();
            LiveLogger.log("LIVE", "create stream success... : " + returnedStream.b());

            // Extra request to read the ingestion address. If it throws, the bind is skipped and
            // the created broadcast and stream stay unbound.
            String ingestionUrl = getIngestionUrl(youtube, returnedStream.b());
            // [END create_stream]

            // [START bind_broadcast_stream]
            // 6. Create the API request to bind the broadcast to the live stream.
            com.google.api.a.a.a_2.c.a_3 liveBroadcastBind =
                    youtube.i()
                            .a(returnedBroadcast.a(), "id,contentDetails");
            // The bind must come after both inserts because it needs both returned ids.
            liveBroadcastBind.b(returnedStream.b());
            liveBroadcastBind.d();
            // [END bind_broadcast_stream]

            LiveLogger.log("LIVE", "create new live success...");

            // Event data is saved before BroadcastCreatedEvent is posted, so subscribers can read
            // it on arrival.
            EventData eventData = new EventData();
            eventData.setBroadcast(returnedBroadcast);
            eventData.setStreamId(returnedStream.b());
            eventData.setIngestionUrl(ingestionUrl);
            YoutubeManager.getInstance(ScreenRecorderApplication.getInstance()).saveEventData(eventData);

            org.greenrobot.eventbus.c.a().d(new BroadcastCreatedEvent());
        } catch (GoogleJsonResponseException e) {
            // API errors post the exception itself. Any other failure posts a null exception
            // (below), so subscribers can tell the two apart.
            BroadcastErrorEvent bee = new BroadcastErrorEvent();
            bee.setException(e);
            org.greenrobot.eventbus.c.a().d(bee);
            List errList = e.a().a();
            if (errList != null && errList.size() > 0) {
                Log.d("LIVE", "GoogleJsonResponseException ----> " + " \n" + errList.toString());
            }
            e.printStackTrace();
        } catch (Exception t) {
            LiveLogger.logError("LIVE", "create Exception : " + t.toString());
            BroadcastErrorEvent bee = new BroadcastErrorEvent();
            bee.setException(null);
            org.greenrobot.eventbus.c.a().d(bee);
            t.printStackTrace();
        }
    }

    /**
     * Transitions immediately with no delay and posts no event. Failures propagate to the caller.
     */
    public static void transitionToComplete(com.google.api.a.a.a_2 service, String broadcastId) throws IOException {
        service.i()
                .a("complete", broadcastId, "status")
                .d();
    }

    /**
     * Polls once a second until the stream whose b() equals streamName is "active", then posts
     * LiveStreamEnableSwitchToLiveEvent. An empty list or no match returns with no event. Unlike
     * the broadcast wait, every failure posts a StreamErrorEvent.
     */
    public static void waitForStreamActive(com.google.api.a.a.a_2 youtube, String streamId, String streamName) {
        try {
            com.google.api.a.a.a_2.e.b liveStreamRequest =
                    youtube.k().a("id,status");
            // The field mask trims each item to its id and streamStatus, the only fields read
            // below.
            liveStreamRequest.a("items(id,status(streamStatus))");
            liveStreamRequest.a(true);
            av returnedListStreamResponse = liveStreamRequest.d();
            List<ar> liveStreamList = returnedListStreamResponse.a();
            LiveLogger.log("LIVE", "checkLiveStreamStatus() ---> liveStreams = " + liveStreamList);
            if (liveStreamList == null || liveStreamList.size() <= 0) {
                return;
            }
            ar liveStream = null;
            for (ar stream : liveStreamList) {
                if (TextUtils.equals(stream.b(), streamName)) {
                    liveStream = stream;
                    break;
                }
            }

            if (liveStream != null) {
                // re-request the list every second until the stream is active
                while (!liveStream.c().a().equals("active")) {
                    Thread.sleep(1000);

                    liveStreamList = liveStreamRequest.d().a();
                    for (ar stream : liveStreamList) {
                        if (TextUtils.equals(stream.b(), streamName)) {
                            liveStream = stream;
                            break;
                        }
                    }
                    LiveLogger.log("LIVE", "liveStream state:" + liveStream.c().a());
                }
                org.greenrobot.eventbus.c.a().d(new LiveStreamEnableSwitchToLiveEvent());
            }

        } catch (GoogleJsonResponseException e) {
            LiveLogger.log("LIVE", "check --->Stream GoogleJsonResponseException code: " + e.a().b() + " : " + e.a().c() + "\n" + e.a().a().toString());
            e.printStackTrace();
            StreamErrorEvent see = new StreamErrorEvent();
            see.setErrorType(see.streamErrorType);
            see.setException(e);
            org.greenrobot.eventbus.c.a().d(see);
        } catch (Exception t) {
            LiveLogger.log("LIVE", "check Exception: " + t.getMessage());
            t.printStackTrace();
            StreamErrorEvent see = new StreamErrorEvent();
            see.setErrorType(see.streamErrorType);
            see.setException(null);
            org.greenrobot.eventbus.c.a().d(see);
        }
    }

    /**
     * Returns "" when the lookup finds no stream. Otherwise it joins the two ingestion values with
     * a slash, e.g. "x" and "k" give "x/k".
     */
    public static String getIngestionUrl(com.google.api.a.a.a_2 youtube, String liveStreamId) throws IOException {
        com.google.api.a.a.a_2.e.b liveStreamRequest =
                youtube.k().a("cdn");
        liveStreamRequest.b(liveStreamId);
        av returnedListStreamResponse = liveStreamRequest.d();
        List<ar> liveStreamList = returnedListStreamResponse.a();
        if (liveStreamList.isEmpty()) {
            return "";
        }
        r ingestionInfo = liveStreamList.get(0).a().a();
        return ingestionInfo.a() + "/" + ingestionInfo.b();
    }
}
