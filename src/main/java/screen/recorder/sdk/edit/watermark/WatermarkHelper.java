/*
 * Puts a watermark on an NvsTimeline, either as a static image or as an animated storyboard
 * sticker. applyWatermark reads the config and picks a path by watermark type. Type 0 uses the
 * timeline's own watermark. Any other type removes that watermark and calls addStoryboardOverlay,
 * which builds storyboard XML and sets sticker parameters on a built-in "Storyboard" effect.
 */
package screen.recorder.sdk.edit.watermark;

import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsTimelineVideoFx;

import screen.recorder.sdk.utils.ResourceUtils;

public class WatermarkHelper {

    /**
     * Returns null and adds nothing when timeline or source is null, when source is empty, or when
     * the effect cannot be added; otherwise returns the configured effect.
     */
    public static NvsTimelineVideoFx addStoryboardOverlay(NvsTimeline timeline, int sceneW, int sceneH, String source,
                                                          int trackW, int trackH, String resourceDir, float transX, float transY, float stickerScale) {
        if (timeline == null || source == null) {
            return null;
        }
        if (source.isEmpty()) {
            return null;
        }
        // The span runs from 0 to the duration read at this call, so it is fixed when the effect
        // is added.
        NvsTimelineVideoFx videoFx = timeline.addBuiltinTimelineVideoFx(0, timeline.getDuration(), "Storyboard");
        if (videoFx == null) {
            return null;
        }
        // One track, trackW by trackH inside a sceneW by sceneH scene, plays a 2000-long clip from
        // source and loops it because repeat is true.
        String storyboard = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "        <storyboard sceneWidth=\"" + sceneW + "\" sceneHeight=\"" + sceneH + "\">" +
                "           <track source=\"" + source + "\" width=\"" + trackW + "\" height=\"" + trackH + "\" " +
                "clipStart=\"0\" clipDuration=\"2000\" repeat=\"true\">" +
                "<effect name=\"transform\">" +
                "<param name=\"opacity\" value=\"1\"/>" +
                "<param name=\"transX\" value=\"0\"/>" +
                "<param name=\"transY\" value=\"0\"/>" +
                "</effect>" +
                "</track>" +
                "</storyboard>";
        // 设置贴纸的资源目录、描述、缩放和偏移
        videoFx.setStringVal("Resource Dir", resourceDir);
        videoFx.setStringVal("Description String", storyboard);
        videoFx.setBooleanVal("Is Animated Sticker", true);
        videoFx.setFloatVal("Sticker Scale", stickerScale);
        videoFx.setFloatVal("Sticker TransX", transX);
        // The Y offset is passed negated, so a transY of 30 is set as -30.
        videoFx.setFloatVal("Sticker TransY", -transY);
        return videoFx;
    }

    public static void applyWatermark(NvsTimeline timeline, WatermarkConfig config){
        if (config == null){
            return;
        }
        if (timeline == null){
            return;
        }
        int type = config.getWatermark().getType();
        int width = config.getWidth();
        int height = config.getHeight();
        String watermarkPath = config.getWatermark().getPath();
        int marginX = config.getMarginX();
        int marginY = config.getMarginY();
        // Type 0 draws the image at full opacity, offset by the config margins.
        if (type == 0){
            timeline.addWatermark(watermarkPath, width, height, 1.0f, 0, marginX, marginY);
        } else {
            // Removes any static watermark before the sticker is added.
            timeline.deleteWatermark();
            String resourceDir;
            // Only a name containing the default dynamic picture file uses the dynamic watermark
            // directory; every other name uses the bundled assets folder.
            if (config.getWatermark().getName().contains("default_dynamic_picture.png")){
                resourceDir = ResourceUtils.getDynamicWatermarkDir();
            } else {
                resourceDir = "assets:/watermark";
            }
            addStoryboardOverlay(timeline, config.getSceneSize().x, config.getSceneSize().y, watermarkPath, width, height,
                    resourceDir, config.getTransX(), config.getTransY(), 1.0f);
        }
    }
}
