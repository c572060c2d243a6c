/*
 * Drives one YouTube live session through the Data API client. createLiveBroadcast inserts a
 * broadcast and an RTMP stream, looks up the stream's ingestion address, binds the two, stores the
 * result through YoutubeManager and posts BroadcastCreatedEvent or BroadcastErrorEvent. The wait
 * methods then poll the service once a second until the broadcast is ready and the stream is
 * active, and the stream wait posts LiveStreamEnableSwitchToLiveEvent when it succeeds.
 * transitionToLive and transitionToComplete change the broadcast's status, and only the first
 * posts an event. Each method blocks on network calls or sleeps, and the class holds no fields, so
 * nothing is shared between calls.
 */
package screen.recorder.modules.live.platforms.youtube;

import android.text.TextUtils;
import android.util.Log;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.MonitorStreamInfo;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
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
 * Every method is static and takes the YouTube client as an argument, so the caller chooses which
 * client, and so which account and root URL, is used.
 */
public class YoutubeBroadcastHelper {

    /**
     * Sleeps a fixed 10 s, then asks the service to move the broadcast to "live", requesting only
     * its status part back. An interrupt during the sleep is only logged, and the transition still
     * runs. An API failure propagates as IOException before the post, so BroadcastLiveEvent is
     * sent only after the transition call has returned.
     */
    public static void transitionToLive(YouTube service, String broadcastId) throws IOException {
        try {
            Thread.sleep(10 * 1000);
        } catch (InterruptedException e) {
            LiveLogger.logError("LIVE", "InterruptedException : " + e.toString());
        }

        service.liveBroadcasts()
                .transition("live", broadcastId, "status")
                .execute();
        org.greenrobot.eventbus.EventBus.getDefault().post(new BroadcastLiveEvent());
    }

    /**
     * Blocks the calling thread and polls once a second, at most 60 times, until the broadcast
     * matching broadcastId reports "ready". Returns quietly if the first list is null or empty or
     * has no match.
     * streamId is never read. Errors are only logged, and no event is posted.
     */
    public static void waitForBroadcastReady(YouTube youtube, String streamId, String broadcastId) {
        // Every exception from the first request or the loop lands in the two catches below,
        // including the IOExceptions the loop throws, so the caller cannot tell "ready" from
        // "timed out" or "gone".
        try {
            // Request the upcoming broadcasts with their life cycle status.
            YouTube.LiveBroadcasts.List liveBroadcastRequest =
                    youtube.liveBroadcasts().list("id,status");
            // Limits the response to each item's id and lifeCycleStatus, which is all the match
            // and the loop read.
            liveBroadcastRequest.setFields("items(id,status(lifeCycleStatus))");
            liveBroadcastRequest.setBroadcastType("all");
            // Only upcoming broadcasts are listed, so a broadcast that is already live or finished
            // is not found and the method returns at once.
            liveBroadcastRequest.setBroadcastStatus("upcoming");
            LiveBroadcastListResponse returnedListBroadcastResponse = liveBroadcastRequest.execute();
            List<LiveBroadcast> listLiveBroadcasts = returnedListBroadcastResponse.getItems();
            LiveLogger.log("LIVE", "checkLiveBroadcastStatus() ---> list = " + listLiveBroadcasts);
            if (listLiveBroadcasts == null || listLiveBroadcasts.size() <= 0) {
                return;
            }
            LiveBroadcast liveBroadcast = null;
            // Takes the first item whose id equals broadcastId; no match leaves liveBroadcast null
            // and skips the wait.
            for (LiveBroadcast broadcast : listLiveBroadcasts) {
                if (TextUtils.equals(broadcastId, broadcast.getId())) {
                    liveBroadcast = broadcast;
                    break;
                }
            }

            if (liveBroadcast != null) {
                // re-request the list every second until the broadcast is ready. A broadcast that
                // leaves the list, or is not ready within 60 polls, ends the wait.
                int polls = 0;
                // Worked count: polls starts at 0 and each not-ready check increments it first, so
                // up to 60 one-second sleeps and re-requests happen, and the 61st not-ready check
                // throws, about a minute plus request time. If the first list already shows
                // "ready", the loop body never runs.
                while (!liveBroadcast.getStatus().getLifeCycleStatus().equals("ready")) {
                    if (++polls > 60) {
                        throw new IOException("broadcast " + broadcastId + " not ready after 60 polls");
                    }
                    Thread.sleep(1000);

                    // Re-executes the same request object, so each poll repeats the upcoming-only
                    // filter and the same field mask.
                    listLiveBroadcasts = liveBroadcastRequest.execute().getItems();
                    liveBroadcast = null;
                    for (LiveBroadcast broadcast : listLiveBroadcasts) {
                        if (TextUtils.equals(broadcastId, broadcast.getId())) {
                            liveBroadcast = broadcast;
                            break;
                        }
                    }
                    if (liveBroadcast == null) {
                        throw new IOException("broadcast " + broadcastId + " is no longer upcoming");
                    }
                    LiveLogger.log("LIVE", "LiveBroadcast state:" + liveBroadcast.getStatus().getLifeCycleStatus() + "\n   id = " + liveBroadcast.getId() + "     " + broadcastId);
                }
            }

        } catch (GoogleJsonResponseException e) {
            LiveLogger.log("LIVE", "check --->Broad GoogleJsonResponseException code: " + e.getDetails().getCode() + " : " + e.getDetails().getMessage() + "\n" + e.getDetails().getErrors().toString());
            e.printStackTrace();
        } catch (Exception t) {
            LiveLogger.log("LIVE", "check Exception: " + t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * Runs the two waits one after the other on the calling thread. waitForBroadcastReady catches
     * every error and posts nothing, so the stream wait always runs afterwards, and only the
     * stream wait can post an event.
     */
    public static void waitForBroadcastAndStream(YouTube youtube, String streamId, String broadcastId, String streamName) {
        waitForBroadcastReady(youtube, "", broadcastId);
        waitForStreamActive(youtube, "", streamName);
    }

    public static void createLiveBroadcast(YouTube youtube, BroadcastConfig bcConfig) {
        // The formatted UTC string feeds only the log line below; the API receives the same
        // instant as a DateTime built from date. Example: the start time is the current time plus
        // 5000 ms, so the broadcast is scheduled five seconds after this call.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long startTime = System.currentTimeMillis() + 5000;
        Date date = new Date();
        date.setTime(startTime);
        String eventDate = f.format(date);
        LiveLogger.log("LIVE", String.format("Creating event: name='%s', description='%s', privacyStatus='%s', latency='%s', resolution='%s', format='%s', date='%s'.",
                bcConfig.title, bcConfig.description, bcConfig.privacyStatus, bcConfig.latency, bcConfig.resolution, bcConfig.format, eventDate));

        try {
            // [START create_broadcast]
            // 1. Create a snippet with title, description and start time.
            LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
            // A null or empty title or description is left unset rather than sent as an empty
            // string.
            if (!TextUtils.isEmpty(bcConfig.title)) {
                broadcastSnippet.setTitle(bcConfig.title);
            }
            if (!TextUtils.isEmpty(bcConfig.description)) {
                broadcastSnippet.setDescription(bcConfig.description);
            }

            if (!TextUtils.isEmpty(bcConfig.tags)) {
                ThumbnailDetails tagCtx = new ThumbnailDetails();
                Thumbnail tag = new Thumbnail();
                tagCtx.setDefault(tag.setUrl(bcConfig.tags));
                broadcastSnippet.setThumbnails(tagCtx);
            }

            broadcastSnippet.setScheduledStartTime(new DateTime(date));

            LiveBroadcastContentDetails contentDetails = new LiveBroadcastContentDetails();
            MonitorStreamInfo streamOption = new MonitorStreamInfo();
            streamOption.setEnableMonitorStream(false);
            contentDetails.setMonitorStream(streamOption);

            // Any latency other than exactly "normal", null included, turns on low latency and
            // passes the value through as the latency preference; "normal" leaves both fields
            // unset.
            if (!"normal".equals(bcConfig.latency)) {
                // 3. 激活低延时
                contentDetails.setEnableLowLatency(true);
                contentDetails.setLatencyPreference(bcConfig.latency);
            }

            // 4. Set the broadcast's privacy status.
            LiveBroadcastStatus privacyStatus = new LiveBroadcastStatus();
            // The configured privacy status is sent as given; no default is applied here.
            privacyStatus.setPrivacyStatus(bcConfig.privacyStatus);

            LiveBroadcast broadcast = new LiveBroadcast();
            broadcast.setKind("youtube#liveBroadcast");
            broadcast.setSnippet(broadcastSnippet);
            broadcast.setStatus(privacyStatus);
            broadcast.setContentDetails(contentDetails);

            // Asks for snippet, status and contentDetails back. The returned broadcast, not the
            // local object, carries the server-assigned id used by the bind and the object saved
            // below.
            LiveBroadcast returnedBroadcast =
                    youtube.liveBroadcasts().insert("snippet,status,contentDetails", broadcast).execute();
            LiveLogger.log("LIVE", "create broadcast success... : " + returnedBroadcast.toString());
            // [END create_broadcast]

            // [START create_stream]
            // 2. Create a snippet with the video stream's title.
            LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
            streamSnippet.setTitle(bcConfig.title);

            // 4. Create a CdnSettings object with the stream format and the ingestion type.
            CdnSettings cdnSettings = new CdnSettings();
            // The stream uses the configured format with RTMP ingestion; the service assigns its
            // id, which the ingestion lookup and the bind both use.
            cdnSettings.setFormat(bcConfig.format);
            cdnSettings.setIngestionType("rtmp");

            // 5. Create a video stream resource using the snippet and cdn objects that were
            //    initialized above.
            LiveStream stream = new LiveStream();
            stream.setKind("youtube#liveStream");
            stream.setSnippet(streamSnippet);
            stream.setCdn(cdnSettings);

            LiveStream returnedStream;
            // Create the API request to insert the live stream.
            returnedStream = youtube.liveStreams().insert("snippet,cdn", stream).execute();
            LiveLogger.log("LIVE", "create stream success... : " + returnedStream.getId());

            // Runs before the bind as a separate list request by stream id. An empty result yields
            // an empty string, which is then saved as the ingestion address.
            String ingestionUrl = getIngestionUrl(youtube, returnedStream.getId());
            // [END create_stream]

            // [START bind_broadcast_stream]
            // 6. Create the API request to bind the broadcast to the live stream.
            YouTube.LiveBroadcasts.Bind liveBroadcastBind =
                    youtube.liveBroadcasts()
                            .bind(returnedBroadcast.getId(), "id,contentDetails");
            // Binds the new stream to the new broadcast by their server-assigned ids; the bind
            // response is not read.
            liveBroadcastBind.setStreamId(returnedStream.getId());
            liveBroadcastBind.execute();
            // [END bind_broadcast_stream]

            LiveLogger.log("LIVE", "create new live success...");

            // Reached only after the broadcast insert, stream insert, ingestion lookup and bind
            // have all returned. The broadcast, stream id and ingestion address are saved before
            // BroadcastCreatedEvent is posted.
            EventData eventData = new EventData();
            eventData.setEvent(returnedBroadcast);
            eventData.setStreamId(returnedStream.getId());
            eventData.setIngestionAddress(ingestionUrl);
            YoutubeManager.getInstance(ScreenRecorderApplication.getInstance()).saveEventData(eventData);

            org.greenrobot.eventbus.EventBus.getDefault().post(new BroadcastCreatedEvent());
        } catch (GoogleJsonResponseException e) {
            // Both catches post BroadcastErrorEvent: an API error carries the
            // GoogleJsonResponseException, and any other failure carries null. Resources inserted
            // before the failure are not removed here.
            BroadcastErrorEvent bee = new BroadcastErrorEvent();
            bee.setException(e);
            org.greenrobot.eventbus.EventBus.getDefault().post(bee);
            List errList = e.getDetails().getErrors();
            if (errList != null && errList.size() > 0) {
                Log.d("LIVE", "GoogleJsonResponseException ----> " + " \n" + errList.toString());
            }
            e.printStackTrace();
        } catch (Exception t) {
            LiveLogger.logError("LIVE", "create Exception : " + t.toString());
            BroadcastErrorEvent bee = new BroadcastErrorEvent();
            bee.setException(null);
            org.greenrobot.eventbus.EventBus.getDefault().post(bee);
            t.printStackTrace();
        }
    }

    /**
     * Moves the broadcast to "complete" with no delay and posts no event; an API failure reaches
     * the caller as IOException.
     */
    public static void transitionToComplete(YouTube service, String broadcastId) throws IOException {
        service.liveBroadcasts()
                .transition("complete", broadcastId, "status")
                .execute();
    }

    /**
     * Polls once a second, at most 60 times, until the stream whose id equals streamName is
     * "active", then posts LiveStreamEnableSwitchToLiveEvent. An empty first list or no match
     * returns with no event. Unlike the broadcast wait, every failure posts a StreamErrorEvent.
     */
    public static void waitForStreamActive(YouTube youtube, String streamId, String streamName) {
        // Both catches post StreamErrorEvent with the event's own stream error type; only API
        // errors attach the exception.
        try {
            YouTube.LiveStreams.List liveStreamRequest =
                    youtube.liveStreams().list("id,status");
            liveStreamRequest.setFields("items(id,status(streamStatus))");
            // Lists the authenticated account's streams with no status filter, so the stream is
            // found whatever its current state.
            liveStreamRequest.setMine(true);
            LiveStreamListResponse returnedListStreamResponse = liveStreamRequest.execute();
            List<LiveStream> liveStreamList = returnedListStreamResponse.getItems();
            LiveLogger.log("LIVE", "checkLiveStreamStatus() ---> liveStreams = " + liveStreamList);
            if (liveStreamList == null || liveStreamList.size() <= 0) {
                return;
            }
            LiveStream liveStream = null;
            for (LiveStream stream : liveStreamList) {
                if (TextUtils.equals(stream.getId(), streamName)) {
                    liveStream = stream;
                    break;
                }
            }

            if (liveStream != null) {
                // re-request the list every second until the stream is active. A stream that
                // leaves the list, or is not active within 60 polls, fails the wait.
                int polls = 0;
                // Counts like the broadcast wait: up to 60 sleeps and re-requests, and the 61st
                // inactive check throws. A stream that is already active skips the loop and gets
                // the event at once.
                while (!liveStream.getStatus().getStreamStatus().equals("active")) {
                    if (++polls > 60) {
                        throw new IOException("stream " + streamName + " not active after 60 polls");
                    }
                    Thread.sleep(1000);

                    liveStreamList = liveStreamRequest.execute().getItems();
                    liveStream = null;
                    for (LiveStream stream : liveStreamList) {
                        if (TextUtils.equals(stream.getId(), streamName)) {
                            liveStream = stream;
                            break;
                        }
                    }
                    if (liveStream == null) {
                        throw new IOException("stream " + streamName + " is no longer listed");
                    }
                    LiveLogger.log("LIVE", "liveStream state:" + liveStream.getStatus().getStreamStatus());
                }
                // Reached only with a matched stream whose status is "active"; an empty first list
                // or no match returns before this without any event.
                org.greenrobot.eventbus.EventBus.getDefault().post(new LiveStreamEnableSwitchToLiveEvent());
            }

        } catch (GoogleJsonResponseException e) {
            LiveLogger.log("LIVE", "check --->Stream GoogleJsonResponseException code: " + e.getDetails().getCode() + " : " + e.getDetails().getMessage() + "\n" + e.getDetails().getErrors().toString());
            e.printStackTrace();
            StreamErrorEvent see = new StreamErrorEvent();
            see.setErrorType(see.streamErrorType);
            see.setException(e);
            org.greenrobot.eventbus.EventBus.getDefault().post(see);
        } catch (Exception t) {
            LiveLogger.log("LIVE", "check Exception: " + t.getMessage());
            t.printStackTrace();
            StreamErrorEvent see = new StreamErrorEvent();
            see.setErrorType(see.streamErrorType);
            see.setException(null);
            org.greenrobot.eventbus.EventBus.getDefault().post(see);
        }
    }

    /**
     * Reads only the first item returned. Example: an ingestion address A and stream name K give
     * "A/K", the two parts joined by a slash.
     */
    public static String getIngestionUrl(YouTube youtube, String liveStreamId) throws IOException {
        YouTube.LiveStreams.List liveStreamRequest =
                youtube.liveStreams().list("cdn");
        liveStreamRequest.setId(liveStreamId);
        LiveStreamListResponse returnedListStreamResponse = liveStreamRequest.execute();
        List<LiveStream> liveStreamList = returnedListStreamResponse.getItems();
        // An empty list returns an empty string instead of reaching the lookups below.
        if (liveStreamList.isEmpty()) {
            return "";
        }
        IngestionInfo ingestionInfo = liveStreamList.get(0).getCdn().getIngestionInfo();
        return ingestionInfo.getIngestionAddress() + "/" + ingestionInfo.getStreamName();
    }
}
