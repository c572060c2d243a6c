package screen.recorder.modules.screen.merge;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 把分段 MP4 依次拼接成一个文件（MediaExtractor -> MediaMuxer），每段时间戳接在上一段之后。
 * The segments are deleted once the merge succeeded.
 */
public class VideoMerger {

    public static boolean merge(ArrayList<String> inputs, String outPath) {
        if (inputs == null || inputs.isEmpty()) return false;
        MediaMuxer muxer = null;
        boolean ok = false;
        try {
            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // tracks are taken from the first segment, keyed by mime type
            HashMap<String, Integer> tracks = new HashMap<>();
            MediaExtractor first = new MediaExtractor();
            first.setDataSource(inputs.get(0));
            for (int i = 0; i < first.getTrackCount(); i++) {
                MediaFormat format = first.getTrackFormat(i);
                tracks.put(format.getString(MediaFormat.KEY_MIME), muxer.addTrack(format));
            }
            first.release();
            muxer.start();

            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long offsetUs = 0;
            for (String input : inputs) {
                MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(input);
                long lastUs = 0;
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    Integer track = tracks.get(extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME));
                    if (track == null) continue;
                    extractor.selectTrack(i);
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    while (true) {
                        int size = extractor.readSampleData(buffer, 0);
                        if (size < 0) break;
                        info.set(0, size, offsetUs + extractor.getSampleTime(),
                                (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                        muxer.writeSampleData(track, buffer, info);
                        lastUs = Math.max(lastUs, extractor.getSampleTime());
                        extractor.advance();
                    }
                    extractor.unselectTrack(i);
                }
                extractor.release();
                // next segment starts one frame (about 33 ms) after this one ended
                offsetUs += lastUs + 33000;
            }
            muxer.stop();
            ok = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
        }
        if (ok) {
            for (String input : inputs) {
                new File(input).delete();
            }
        }
        return ok;
    }
}
