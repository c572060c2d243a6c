// Stand-in for an RTMP publisher (no served package publishes a screen capture over RTMP). Instead of sending
// video it tells the ingestion server, over HTTP on the host and port of the rtmp:// URL, that the stream named
// in the URL started ("publish") or stopped ("unpublish") publishing.
package standin.rtmp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class RtmpPublisher {
    public interface Listener {
        void onConnected();

        void onFailed(String reason);
    }

    private volatile String publishedUrl;

    /**
     * Connects and starts publishing the capture at the given size and bit rate on a worker thread; the listener
     * is called from that thread.
     */
    public void start(final String rtmpUrl, final int width, final int height, final int bitrateKbps,
            final Listener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    send(rtmpUrl, "publish", "?width=" + width + "&height=" + height + "&bitrate=" + bitrateKbps);
                    publishedUrl = rtmpUrl;
                    listener.onConnected();
                } catch (Exception e) {
                    listener.onFailed(e.toString());
                }
            }
        }, "rtmp-publisher").start();
    }

    public void stop() {
        final String url = publishedUrl;
        publishedUrl = null;
        if (url == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    send(url, "unpublish", "");
                } catch (IOException ignored) {
                    // the server drops the stream when it goes away
                }
            }
        }, "rtmp-publisher-stop").start();
    }

    private static void send(String rtmpUrl, String action, String query) throws IOException {
        URI uri = URI.create(rtmpUrl);
        if (!"rtmp".equals(uri.getScheme()) || uri.getHost() == null) {
            throw new IOException("not an rtmp url: " + rtmpUrl);
        }
        int port = uri.getPort() == -1 ? 1935 : uri.getPort();
        URL url = new URL("http", uri.getHost(), port, "/rtmp/" + action + uri.getRawPath() + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.getOutputStream().close();
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException(action + " refused: HTTP " + code);
            }
        } finally {
            connection.disconnect();
        }
    }
}
