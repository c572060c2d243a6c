/*
 * Builds XML-style caption markup for a video from timed subtitle text. The constructor draws a
 * random entry direction, style effect and target width for each line, reads clip paths,
 * resolution and duration from the given timeline, and turns the subtitle maps into caption items.
 * generate() reloads those items and measures each line's rendered width on a temporary timeline.
 * It then runs layoutLine on every line to attach move and scale keyframe animations, and buildXml
 * writes items, colors, fonts and animations into template text. setLineColor, setFontFamily and
 * setSourceItems change per-line state that the next generate() call reads.
 */
package com.dalnotro;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import com.meicam.effect.sdk.NvsEffectSdkContext;
import com.meicam.sdk.NvsAudioResolution;
import com.meicam.sdk.NvsLiveWindow;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsTimelineCaption;
import com.meicam.sdk.NvsVideoClip;
import com.meicam.sdk.NvsVideoResolution;
import com.meicam.sdk.NvsVideoTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Only sourceItems, the per-line style lists, clip paths, resolution and duration survive between
 * generate() calls; subtitles, captionItems and timelineCaptions are rebuilt on each call.
 */
public class CaptionGenerator {
    private String logTag = "JokeCaptionLib";
    /**
     * Caption item that layoutLine and addTransitions append animations to; layoutLine sets it
     * before any addTransitions call reads it.
     */
    private int currentIndex = 0;
    /**
     * Subtitle entries as maps from start time to text; generate() rebuilds subtitles and
     * captionItems from this list, and setSourceItems replaces it.
     */
    private List sourceItems;
    /**
     * Static, so shared by every instance: initTimeline overwrites it from the caller's timeline
     * and generate() uses it for the measuring timeline.
     */
    private static int videoWidth = 720, videoHeight = 1280;
    private ArrayList subtitles = new ArrayList(); // 保存字幕 sourceItems 数组的数据
    private ArrayList captionItems = new ArrayList(); // 保存字幕实例数据
    /**
     * Captions added to the temporary measuring timeline in generate(); updateCaptionWidths pairs
     * entry i here with captionItems entry i.
     */
    private ArrayList timelineCaptions = new ArrayList(); // 保存字幕实例数据
    private ArrayList clipPaths = new ArrayList(); // 保存视频数据
    private ArrayList styleTemplates = new ArrayList(); // 保存字幕特效数据
    private ArrayList colors = new ArrayList(); // 保存字幕颜色数据
    private Boolean ready = false; // 是否生成好数据
    private ArrayList directions = new ArrayList(); // 保存文字入场动画方向
    /**
     * Also written as posX of every caption and as anchorX of every scale animation in buildXml.
     */
    private int anchorOffset = -270; // 初始状态文字与移动终点的距离
    private ArrayList styleIndexes = new ArrayList(); // 特效索引
    private Context context;
    private NvsStreamingContext streamingContext;
    private NvsTimeline timeline;
    private NvsVideoTrack videoTrack;
    private NvsLiveWindow liveWindow;
    private NvsTimeline initTimeline;
    /**
     * Random target widths from 500 to 619; fillSubtitle divides one by the text length to get the
     * line's font size.
     */
    private ArrayList charWidths = new ArrayList(); // 保存文字字体长度
    /**
     * Timeline length read in initTimeline; divided by 1000 and reduced by a line's start time, it
     * gives that line's clip duration.
     */
    private long duration;
    private ArrayList fontFamilies = new ArrayList(); // 保存字体
    private float defaultFontSize = 50; // 默认选中字幕字体大小
    /**
     * -1 means no override; otherwise generate() sets that item's font size to defaultFontSize
     * right after reloading the items.
     */
    private int selectedIndex = -1; // 选中的字幕索引
    /**
     * Entry count taken from the constructor's file; setSourceItems accepts only a list of this
     * size.
     */
    private int fileCount = 0; //字幕文件长度

    /**
     *
     * @param context 上下文
     * @param file 抓取到的字幕文件
     * @param liveWindow 预览窗口
     * @param timeline 时间线
     */
    public CaptionGenerator(Context context, ArrayList file, NvsLiveWindow liveWindow, NvsTimeline timeline) {
        ready = true;
        this.context = context;
        this.liveWindow = liveWindow;
        this.initTimeline = timeline;
        // sourceItems is built first because initRandomStyles sizes directions and the other
        // per-line lists from it, and initTimeline then reaches loadSubtitles, which reads
        // directions by index.
        this.sourceItems = CaptionTemplates.toEntryList(file);
        initRandomStyles(sourceItems);
        this.initTimeline(file, liveWindow, timeline);
    }

    /**
     * 设置行间距
     * @param fileIndex 字幕索引值
     */
    private void layoutLine(int fileIndex) {
        // Later addTransitions calls and the scale steps below all append to this item.
        this.currentIndex = fileIndex;
        int subTaitleLen = this.captionItems.size(); // 总共多少条
        // Length of each scale step, used as the gap between its two keyframes.
        int firstMoveTime = 333; // 移动时间
        // 设置入场动画
        if (!((CaptionItem)this.captionItems.get(this.currentIndex)).getDirection().equals("0")) {
            if (((CaptionItem)this.captionItems.get(this.currentIndex)).getDirection().equals("-1")) {
                this.addTransitions(true, true, fileIndex);
            }else {
                this.addTransitions(true, false, fileIndex);
            }
        }

        // Walks every later line; each one adds either a move (nonzero direction) or a
        // push-and-scale step (direction "0") to the current item, timed from when that later line
        // starts.
        for (int i = fileIndex; i < subTaitleLen; i++) {
            // The last line has no successor, so its pass adds nothing.
            if (i + 1 != (subTaitleLen)) {
                if (!((CaptionItem)this.captionItems.get(i + 1)).getDirection().equals("0")) {
                    if (((CaptionItem)this.captionItems.get(i + 1)).getDirection().equals("-1")) {
                        this.addTransitions(false, true, i + 1);
                    }else {
                        this.addTransitions(false, false, i + 1);
                    }
                }else {
                    // 当前字幕的高度
                    float currentheight = ((CaptionItem)this.captionItems.get(i + 1)).getFontSize();
                    // 上一条字幕的高度
                    float prevHeight = ((CaptionItem)this.captionItems.get(i)).getFontSize();
                    // 当前字幕的宽度
                    float currentWidth = ((CaptionItem)this.captionItems.get(i + 1)).getWidth();
                    // 上一条字幕的宽度
                    float prevWidth = ((CaptionItem)this.captionItems.get(i)).getWidth();
                    // 在视频里移动的时间节点
                    int currentMoveTime = Integer.valueOf(((Subtitle)this.subtitles.get(i + 1)).getTime()) - ((CaptionItem)this.captionItems.get(this.currentIndex)).getStartTime();
                    ArrayList animations; // 动画
                    // Appends to the item's existing list so earlier entries and steps are kept; a
                    // null or empty list is replaced by a new one.
                    if (((CaptionItem)this.captionItems.get(this.currentIndex)).getAnimations() != null && ((CaptionItem)this.captionItems.get(this.currentIndex)).getAnimations().size() > 0) {
                        animations = ((CaptionItem)this.captionItems.get(this.currentIndex)).getAnimations();
                    }else {
                        animations = new ArrayList();
                    }
                    Animation anim = null;
                    ArrayList yList = new ArrayList();
                    ArrayList scaleList = new ArrayList();
                    // Keyframe 0 holds y 0 and scale 1 at currentMoveTime; keyframe 1,
                    // firstMoveTime later, holds the pushed offset and the new scale.
                    for (int e = 0; e < 2; e ++) {
                        float scale = 1f;
                        float moveY = 0f;
                        int currentTime = 0;
                        int y = 3;
                        if (e == 0) {
                            moveY = 0f;
                            currentTime = 0;
                            scale = 1f;
                        }else {
                            currentTime = firstMoveTime;
                            // Scale is 1.4 when line i has direction "1" or the next line is no
                            // wider than line i (widths truncated to int), otherwise 0.8.
                            if (((CaptionItem)this.captionItems.get(i)).getDirection().equals("1")) {
                                scale = 1.4f;
                            }else {
                                if ((int) currentWidth <= (int) prevWidth) {
                                    scale = 1.4f;
                                }else {
                                    scale = 0.8f;
                                }
                            }
                            // Offset is half the next line's height plus half of line i's scaled
                            // height plus a gap of 3; heights 50 and 40 with scale 1.4 give 25 +
                            // 28 + 3 = 56.
                            moveY = ( currentheight / 2 + prevHeight * scale / 2 ) + y;
                        }
                        Keyframe keyy = new Keyframe();
                        keyy.setTime(currentTime + currentMoveTime);
                        keyy.setValue(moveY);
                        yList.add(keyy);
                        Keyframe keyScale = new Keyframe();
                        keyScale.setTime(currentTime + currentMoveTime);
                        keyScale.setValue(scale);
                        scaleList.add(keyScale);
                    }
                    anim = new Animation();
                    anim.setYKeys(yList);
                    anim.setXKeys(null);
                    anim.setRotationKeys(null);
                    anim.setOpacityKeys(null);
                    anim.setScaleKeys(null);
                    // The null set is overwritten by scaleList on the next line. X, rotation and
                    // opacity stay null, and buildXml's scale branch does not read them.
                    anim.setType(CaptionTemplates.scaleAnimation);
                    anim.setScaleKeys(scaleList);
                    // Added to the currentIndex item, not to line i+1, so the current line
                    // collects one step per later line.
                    animations.add(anim);
                    ((CaptionItem)this.captionItems.get(this.currentIndex)).setAnimations(animations);
                }
            }
        }
    }

    /**
     * 生成时间线所用字幕时间轴数据
     * @param captionItem 字幕时间轴
     * @param fileIndex 字幕索引
     */
    private void fillSubtitle (CaptionItem captionItem, int fileIndex) {
        Subtitle subtitle = ((Subtitle)this.subtitles.get(fileIndex));
        // The two 50s cancel, leaving target width divided by character count: 550 over an
        // 11-character text gives 50.
        float fontSize = 50 * ((float)((Integer)this.charWidths.get(fileIndex)) / (50 * subtitle.getText().length()));
        int currentTime = Integer.parseInt(subtitle.getTime());
        captionItem.setText(((Subtitle)this.subtitles.get(fileIndex)).getText());
        captionItem.setFontSize(fontSize);
        captionItem.setStartTime(currentTime);
        // Stored as a string: timeline duration divided by 1000, minus this line's start.
        captionItem.setDuration((this.duration / 1000 - currentTime) + "");// 默认一条字幕显示时间-开始时间
        captionItem.setDirection(((Subtitle)this.subtitles.get(fileIndex)).getDirection());
        captionItem.setFontFamily("");
    }

    /**
     * 分行后需要重新再版，新加动画
     *
     * @param isFirstLine 是否为起始字幕
     * @param FirstLineFromLeft  从左或者从右进入
     * @param fileIndex  当前字幕索引
     */
    private void addTransitions(Boolean isFirstLine, boolean FirstLineFromLeft, int fileIndex) {
        if (fileIndex == 0) {
            return;
        } else {
            if (fileIndex == this.captionItems.size()) {
                return;
            }
            float prevWidth = ((CaptionItem)this.captionItems.get(fileIndex - 1)).getWidth(); // 上一条字幕的宽度
            float currentWidth = ((CaptionItem)this.captionItems.get(fileIndex)).getWidth(); // 当前字幕的宽度
            float prevheight =((CaptionItem)this.captionItems.get(fileIndex - 1)).getFontSize();
            float currentheight = ((CaptionItem)this.captionItems.get(fileIndex)).getFontSize();
            float translateX = 0;
            float translateY = 0;
            // With FirstLineFromLeft, x and y come from anchorOffset and the line's height;
            // otherwise x also adds the previous width minus the height, and y depends on the
            // current width.
            if (FirstLineFromLeft) {
                translateX = this.anchorOffset + currentheight / 2;
                translateY = this.anchorOffset;
            }else {
                // 从右边开始 移动距离要跟上一条的长度相关
                translateX = this.anchorOffset + currentheight / 2 + prevWidth - currentheight;
                translateY = -currentWidth - this.anchorOffset;
            }
            // From the left with height 50 and previous height 40: translateX = -270 + 25 = -245
            // and translateY = -270 - 20 = -290.
            translateY -= prevheight / 2;
            // 动画在视频里移动的时间节点
            int currentMoveTime = Integer.valueOf(((Subtitle)this.subtitles.get(fileIndex)).getTime()) - ((CaptionItem)this.captionItems.get(this.currentIndex)).getStartTime();
            // layoutLine calls this branch with fileIndex equal to currentIndex; the start is then
            // the line's own copied time, so the offset comes out 0.
            if (isFirstLine) {
                currentMoveTime = Integer.valueOf(((Subtitle)this.subtitles.get(fileIndex)).getTime()) - ((CaptionItem)this.captionItems.get(fileIndex)).getStartTime();
                ArrayList animations; // 动画
                if (((CaptionItem)this.captionItems.get(fileIndex)).getAnimations() != null && ((CaptionItem)this.captionItems.get(fileIndex)).getAnimations().size() > 0) {
                    animations = ((CaptionItem)this.captionItems.get(fileIndex)).getAnimations();
                }else {
                    animations = new ArrayList();
                }
                // Static start pose first, then the two-keyframe move, both on this line's own
                // item.
                addReverseAnimation(animations, translateX, translateY,  currentMoveTime, FirstLineFromLeft);
                addAnimation(animations, translateX, translateY, currentMoveTime, FirstLineFromLeft);
                ((CaptionItem)this.captionItems.get(fileIndex)).setAnimations(animations);
            }else {
                ArrayList animations; // 动画
                if (((CaptionItem)this.captionItems.get(this.currentIndex)).getAnimations() != null && ((CaptionItem)this.captionItems.get(this.currentIndex)).getAnimations().size() > 0) {
                    animations = ((CaptionItem)this.captionItems.get(this.currentIndex)).getAnimations();
                }else {
                    animations = new ArrayList();
                }
                // Later lines add only the move, and they add it to the current item, so the
                // current item moves when the later line starts.
                addAnimation(animations, translateX, translateY,  currentMoveTime, FirstLineFromLeft);
                ((CaptionItem)this.captionItems.get(this.currentIndex)).setAnimations(animations);
            }
        }
    }

    /**
     * @param keyframeMove 移动关键帧列表
     * @param translateX 结束坐标x
     * @param translateY 结束坐标y
     * @param currentMoveTime 在视频里移动的时间节点
     * @param FirstLineFromLeft 是否从左移动
     * */
    private static void addAnimation(ArrayList keyframeMove, float translateX, float translateY, int currentMoveTime, boolean FirstLineFromLeft) {
        // 构造2个动画关键帧
        Keyframe frame = null;
        ArrayList x = new ArrayList();
        ArrayList y = new ArrayList();
        ArrayList rotation = new ArrayList();
        ArrayList opacity = new ArrayList();
        Animation anim = null;
        int rotate = 0;
        float fromX = 0;
        float fromY = 0;
        int currentTime = 0;
        int moveTime = 200;
        // Keyframe 0 at currentMoveTime is the rest pose (rotation 0, offset 0); keyframe 1,
        // moveTime later, turns to 90 with FirstLineFromLeft or -90 otherwise and offsets by
        // -translateX, -translateY. Opacity stays 1 in both.
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                fromX = 0;
                fromY = 0;
                currentTime = 0;
                rotate = 0;
            }else {
                currentTime = moveTime;
                rotate = FirstLineFromLeft ? 90 : -90;
                fromX = - translateX;
                fromY = - translateY;
            }
            frame = new Keyframe();
            frame.setTime(currentTime + currentMoveTime);
            frame.setValue((float) rotate);
            rotation.add(frame);

            frame = new Keyframe();
            frame.setTime(currentTime + currentMoveTime);
            frame.setValue(fromX);
            x.add(frame);
            frame = new Keyframe();
            frame.setTime(currentTime + currentMoveTime);
            frame.setValue(fromY);
            y.add(frame);
            frame = new Keyframe();
            frame.setTime(currentTime + currentMoveTime);
            frame.setValue(1.0f);
            opacity.add(frame);
        }
        anim = new Animation();
        anim.setXKeys(x);
        anim.setYKeys(y);
        anim.setRotationKeys(rotation);
        anim.setOpacityKeys(opacity);
        // The anchor is the same translate pair; buildXml writes it as the anchorX and anchorY
        // params ahead of the key lists.
        anim.setAnchorX(translateX);
        anim.setAnchorY(translateY);
        anim.setType(CaptionTemplates.moveAnimation);
        // false makes buildXml write full keyframe lists instead of a fixed pose.
        anim.setInitialState(false);
        keyframeMove.add(anim);
    }

    /**
     *
     * @param file 抓取到的字幕文件
     * @param liveWindow 预览窗口
     * @param timeline 时间线
     */
    private void initTimeline(ArrayList file, NvsLiveWindow liveWindow, NvsTimeline timeline) {
        // Without a timeline nothing is loaded: no clip paths, no duration and no caption items.
        if (timeline == null) {
            Log.e(this.logTag, "timeline is null");
            return;
        }
        // Overwrites the static size for every instance.
        videoWidth = timeline.getVideoRes().imageWidth;
        videoHeight = timeline.getVideoRes().imageHeight;
        this.liveWindow = liveWindow;
        this.duration = timeline.getDuration();
        // Only clips on video track 0 are copied; generate() appends these paths to its measuring
        // timeline.
        for (int i = 0; i < timeline.getVideoTrackByIndex(0).getClipCount(); i++) {
            this.clipPaths.add(timeline.getVideoTrackByIndex(0).getClipByIndex(i).getFilePath());
        }
        // Checked after the clip paths are read, so those stay filled even when no subtitles are
        // given.
        if (file == null || file.size() == 0 ) {
            Log.e(this.logTag, "file is not exist");
            return;
        }
        List list = CaptionTemplates.toEntryList(file);
        // Remembered so setSourceItems can reject lists of another length.
        fileCount = list.size();
        this.loadSubtitles(list);
    }

    /**
     * 初始化随机特效
     *
     * @param originData 传进来的数据
     */
    private void initRandomStyles(List originData) {
        if (originData == null) { return; }
        if (originData.size() == 0) { return; }
        int subLen = originData.size();
        // Every line starts with direction 0, meaning no entry move.
        this.directions = new ArrayList<>();
        for (int i = 0; i < subLen ; i ++) {
            this.directions.add(0);
        }
        Random random =new Random();
        // 从第一位开始抽 抽完第几位就到第几位 第1，次随机抽2到5位字幕 在随机抽2到5位字幕 一直抽到总数量减一为止
        for (int i = 0, number = 1; i < subLen - 1;) {
            int randomIndex = 0;
            randomIndex = random.nextInt(4) + 2;  // 随机抽取2到5位字幕
            i = i + randomIndex;
            // A step past the last index marks nothing and ends the loop.
            if ( i <= subLen - 1) {
                if (number % 2 == 0) {
                    this.directions.set(i - 1, 1);
                } else {
                    this.directions.set(i - 1, -1);
                }
            }
            number ++;
        }
        // Three effect templates, so every style index is 0, 1 or 2.
        this.styleTemplates.add(CaptionTemplates.firstStyleEffect);
        this.styleTemplates.add(CaptionTemplates.secondStyleEffect);
        this.styleTemplates.add(CaptionTemplates.thirdStyleEffect);
        for (int i = 0; i < subLen; i++) {
            this.colors.add("1,1,1,1"); // 默认白色
            this.fontFamilies.add(""); // 默认字体
            // Drawn once here, so each line keeps the same effect and target width across
            // generate() calls.
            this.styleIndexes.add(random.nextInt(this.styleTemplates.size())); // 特效随机索引
            this.charWidths.add(random .nextInt(120) + 500);
        }
    }

    /**
     * 手动导入xml集合
     */
    private String buildXml() {
        // One caption block per item, all wrapped in xmlHeader and xmlFooter at the end.
        String captionsSnippet = "";
        for (int i = 0; i < this.captionItems.size(); i++) {
            Boolean hasAnimation = true;
            String textShot = CaptionTemplates.captionTemplate;
            String subtitle = ((CaptionItem)this.captionItems.get(i)).getText();
            float height = ((CaptionItem)this.captionItems.get(i)).getFontSize();
            long clipStart = ((CaptionItem)this.captionItems.get(i)).getStartTime();
            // Same value fillSubtitle stored as the item's duration, computed again here.
            long clipDuration = this.duration / 1000 - clipStart;
            // Text is swapped with literal replace; the other attributes use replaceAll, so each
            // template default (height 60, empty font, white, start 0, posX 0, duration 3600000)
            // is replaced only if it appears verbatim in captionTemplate.
            String infoSnippet = textShot
                    .replace("placeholder", subtitle)
                    .replaceAll("height=\"60\"", "height=\"" + height + "\"")
                    .replaceAll("fontFamily=\"\"", "fontFamily=\"" + ((String)this.fontFamilies.get(i)) + "\"")// 设置字体
                    .replaceAll("color=\"1,1,1,1\"", "color=\"" + ((String)this.colors.get(i))  + "\"")
                    .replaceAll("clipStart=\"0\"", "clipStart=\"" + clipStart  + "\"")
                    .replaceAll("posX=\"0\"", "posX=\"" + this.anchorOffset  + "\"")
                    .replaceAll("clipDuration=\"3600000\"", "clipDuration=\"" + clipDuration  + "\"");
            String captionEffect = (String)this.styleTemplates.get((Integer)this.styleIndexes.get(i));
            String track = infoSnippet;
            if (((CaptionItem) this.captionItems.get(i)).getAnimations() != null) {
                for (int j = 0; j < ((CaptionItem) this.captionItems.get(i)).getAnimations().size(); j++) {
                    Animation animation = (Animation) ((CaptionItem) this.captionItems.get(i)).getAnimations().get(j);
                    float anchorX = animation.getAnchorX();
                    float anchorY = animation.getAnchorY();
                    String opacityKeysXml = CaptionTemplates.opacityKeysHeader;
                    String transXKeysXml = CaptionTemplates.transXKeysHeader;
                    String transYKeysXml = CaptionTemplates.transYKeysHeader;
                    String rotationKeysXml = CaptionTemplates.rotationKeysHeader;
                    String scaleXKeysXml = CaptionTemplates.scaleXKeysHeader;
                    String scaleYKeysXml = CaptionTemplates.scaleYKeysHeader;
                    // Move animations come from addAnimation or addReverseAnimation; scale
                    // animations come from layoutLine.
                    if (animation.getType().equals(CaptionTemplates.moveAnimation)) {
                        // A move animation that lacks rotation, x or opacity keys writes nothing.
                        if (animation.getRotationKeys() != null && animation.getXKeys() != null && animation.getOpacityKeys() != null) {
                            if (!animation.isInitialState()) { // 入场移动动画
                                for (int d = 0; d < animation.getOpacityKeys().size(); d++) {
                                    opacityKeysXml += "\t\t\t\t<key time=\"" + ((Keyframe) animation.getOpacityKeys().get(d)).getTime() + "\" value=\"" + ((Keyframe)animation.getOpacityKeys().get(d)).getValue() + "\"/>\n";
                                }
                                for (int d = 0; d < animation.getXKeys().size(); d++) {
                                    int time = ((Keyframe) animation.getXKeys().get(d)).getTime();
                                    float value = ((Keyframe)animation.getXKeys().get(d)).getValue();
                                    String ease = "";
                                    // Only the first key carries curve attributes, and with two
                                    // keys that is the key that starts the motion; x uses outCubic
                                    // and y uses inCubic.
                                    if (d == 0) {
                                        ease = " curveMode=\"outCubic\" curvePeriod=\"0.5\" curveAmplitude=\"1\" curveOvershoot=\"1.7\"";
                                    }
                                    transXKeysXml += "\t\t\t\t<key time=\"" + time + "\" value=\"" + value + "\"" + ease + "/>\n";
                                }
                                for (int d = 0; d < animation.getYKeys().size(); d++) {
                                    int time = ((Keyframe) animation.getYKeys().get(d)).getTime();
                                    float value = ((Keyframe)animation.getYKeys().get(d)).getValue();
                                    String ease = "";
                                    if (d == 0) {
                                        ease = " curveMode=\"inCubic\" curvePeriod=\"0.5\" curveAmplitude=\"1\" curveOvershoot=\"1.7\"";
                                    }
                                    transYKeysXml += "\t\t\t\t<key time=\"" + time + "\" value=\"" + value + "\"" + ease + "/>\n";
                                }
                                for (int d = 0; d < animation.getRotationKeys().size(); d++) {
                                    rotationKeysXml += "\t\t\t\t<key time=\"" + ((Keyframe) animation.getRotationKeys().get(d)).getTime() + "\" value=\"" + ((Keyframe)animation.getRotationKeys().get(d)).getValue() + "\"/>\n";
                                }
                                String anchorSnippetX = "<param name=\"anchorX\" value=\"" + anchorX + "\"/>";
                                String anchorSnippetY = "<param name=\"anchorY\" value=\"" + anchorY + "\"/>";
                                // Anchors come first; each key list opens with its own header and
                                // is closed by keysFooter.
                                String animationSnippet = CaptionTemplates.animationHeader + anchorSnippetX + anchorSnippetY
                                        + rotationKeysXml + CaptionTemplates.keysFooter + transXKeysXml
                                        + CaptionTemplates.keysFooter + transYKeysXml  + CaptionTemplates.keysFooter
                                        + opacityKeysXml + CaptionTemplates.keysFooter + CaptionTemplates.animationFooter;
                                track = track + animationSnippet;
                            }else {
                                // Start pose: only the first key of rotation, x and y is written,
                                // as fixed params.
                                String rotationZParam = "<param name=\"rotationZ\" value=\""+((Keyframe) animation.getRotationKeys().get(0)).getValue()+"\"/>";
                                String transXParam = "<param name=\"transX\" value=\""+((Keyframe) animation.getXKeys().get(0)).getValue()+"\"/>";
                                String transYParam = "<param name=\"transY\" value=\""+((Keyframe) animation.getYKeys().get(0)).getValue()+"\"/>";
                                String animationSnippetWithAngle = CaptionTemplates.animationHeader + rotationZParam + transXParam + transYParam + CaptionTemplates.animationFooter;
                                track = track + animationSnippetWithAngle;
                                // A line with a start pose gets no style effect appended.
                                hasAnimation = false;
                            }
                        }
                    }else {
                        if (animation.getType().equals(CaptionTemplates.scaleAnimation)) {
                            if (animation.getYKeys() != null) {
                                // Scale steps always anchor x at anchorOffset rather than at the
                                // animation's own anchor.
                                String anchorSnippetX = "<param name=\"anchorX\" value=\"" + this.anchorOffset + "\"/>";
                                for (int d = 0; d < animation.getYKeys().size(); d++) {
                                    transYKeysXml += "\t\t\t\t<key time=\"" + ((Keyframe) animation.getYKeys().get(d)).getTime() + "\" value=\"" + ((Keyframe)animation.getYKeys().get(d)).getValue() + "\"/>\n";
                                }
                                // The same scale keys feed both scaleX and scaleY, so the line
                                // scales evenly; only the first key gets the inQuad curve.
                                for (int d = 0; d < animation.getScaleKeys().size(); d++) {
                                    int time = ((Keyframe) animation.getScaleKeys().get(d)).getTime();
                                    float value = ((Keyframe)animation.getScaleKeys().get(d)).getValue();
                                    String ease = "";
                                    if (d == 0) {
                                        ease = " curveMode=\"inQuad\" curvePeriod=\"0.5\" curveAmplitude=\"1\" curveOvershoot=\"1.7\"";
                                    }
                                    scaleXKeysXml += "\t\t\t\t<key time=\"" + time + "\" value=\"" + value + "\"" + ease + "/>\n";
                                }
                                for (int d = 0; d < animation.getScaleKeys().size(); d++) {
                                    int time = ((Keyframe) animation.getScaleKeys().get(d)).getTime();
                                    float value = ((Keyframe)animation.getScaleKeys().get(d)).getValue();
                                    String ease = "";
                                    if (d == 0) {
                                        ease = " curveMode=\"inQuad\" curvePeriod=\"0.5\" curveAmplitude=\"1\" curveOvershoot=\"1.7\"";
                                    }
                                    scaleYKeysXml += "\t\t\t\t<key time=\"" + time + "\" value=\"" + value + "\"" + ease + "/>\n";
                                }
                                String animationSnippet = CaptionTemplates.animationHeader + anchorSnippetX
                                        + transYKeysXml + CaptionTemplates.keysFooter
                                        + scaleXKeysXml  + CaptionTemplates.keysFooter
                                        + scaleYKeysXml + CaptionTemplates.keysFooter + CaptionTemplates.animationFooter;
                                track = track + animationSnippet;
                            }
                        }
                    }
                }
            }
            // The random style effect is appended after the animations unless the line had a start
            // pose.
            if (hasAnimation) {
                track = track + captionEffect + "";
            }
            String textSnippet = track + CaptionTemplates.captionFooter;
            captionsSnippet = captionsSnippet + textSnippet;
        }
        // The caption blocks are joined in item order.
        return CaptionTemplates.xmlHeader + captionsSnippet + CaptionTemplates.xmlFooter;
    }

    /**
     * @param animations 动画数组
     * @param translateX 目标位置x
     * @param translateY 目标位置y
     * @param currentMoveTime 动画在视频移动时间节点
     * @param FirstLineFromLeft 是否从左入场
     * */
    private static void addReverseAnimation(ArrayList animations, float translateX, float translateY, int currentMoveTime, boolean FirstLineFromLeft) {
        Keyframe frame = null;
        ArrayList x = new ArrayList();
        ArrayList y = new ArrayList();
        ArrayList rotation = new ArrayList();
        ArrayList opacity = new ArrayList();
        Animation anim = null;
        int rotate;
        // The opposite sign of addAnimation's end rotation for the same direction: -90 here when
        // addAnimation turns to 90.
        rotate = FirstLineFromLeft ? -90 : 90;
        // 设置动画初始位置
        frame = new Keyframe();
        // Timed one unit before the move starts; buildXml reads only the values of this key and
        // writes them as fixed params.
        frame.setTime(currentMoveTime - 1);
        frame.setValue((float) rotate);
        rotation.add(frame);
        frame = new Keyframe();
        frame.setTime(currentMoveTime - 1);
        frame.setValue(translateX);
        x.add(frame);
        frame = new Keyframe();
        frame.setTime(currentMoveTime - 1);
        frame.setValue(translateY);
        y.add(frame);
        frame = new Keyframe();
        frame.setTime(currentMoveTime - 1);
        frame.setValue(1f);
        opacity.add(frame);
        anim = new Animation();
        anim.setXKeys(x);
        anim.setYKeys(y);
        anim.setRotationKeys(rotation);
        anim.setOpacityKeys(opacity);
        // Anchors stay 0 and are not written for a start pose.
        anim.setAnchorX(0f);
        anim.setAnchorY(0f);
        anim.setType(CaptionTemplates.moveAnimation);
        // true routes this animation to the fixed-param branch of buildXml.
        anim.setInitialState(true);
        animations.add(anim);
    }

    /**
     * @param list 传人手动生成字幕数据
     */
    private void loadSubtitles(List list) {
        int len = list.size();
        for (int i = 0; i < len; i++) {
            // Every entry of map i becomes a subtitle with direction i; later code reads the
            // per-line lists by subtitle position, so they line up only while each map holds one
            // entry.
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) list.get(i)).entrySet()) {
                Subtitle subtitle = new Subtitle();
                // Keys must be Long and values String, or these casts throw ClassCastException.
                subtitle.setTime(((Long) entry.getKey()).toString());
                subtitle.setText(((String) entry.getValue()).toString());
                subtitle.setDirection(((Integer)this.directions.get(i)).toString());
                this.subtitles.add(subtitle);
            }
        }
        // With no subtitles, no caption items are made.
        if (this.subtitles == null || this.subtitles.size() == 0) { return; }
        int len1 = this.subtitles.size();
        for (int i = 0; i < len1; i++) {
            // Each pass where the sizes differ appends one white entry; when colors is shorter,
            // this pads it up to the subtitle count.
            if (this.colors.size() != len1) {
                this.colors.add("1,1,1,1"); // 默认白色
            }
            CaptionItem captionItem = new CaptionItem();
            // One item per subtitle in the same order, so subtitles and captionItems share
            // indices.
            this.fillSubtitle(captionItem, i);
            this.captionItems.add(captionItem);
        }
    }

    /**
     * 更新文字显示在视频里的宽度
     */
    private void updateCaptionWidths()
    {
        for (int i = 0; i < timelineCaptions.size(); ++i) {
            // Width is vertex 3's x minus vertex 0's x of the caption's bounding rectangle; the
            // pairing by position holds only when every addCaption call in generate() returned a
            // caption.
            List<PointF> rectVertices = ((NvsTimelineCaption)timelineCaptions.get(i)).getBoundingRectangleVertices();
            float caption_width = rectVertices.get(3).x - rectVertices.get(0).x;
            ((CaptionItem)captionItems.get(i)).setWidth(caption_width);
        }
    }

    /**
     * 生成字幕样式数据 类似于XML数据
     * @return String 生成字幕样式数据
     */
    public String generate() {
        // Without this functionality authorised, nothing is built and null is returned.
        if (!NvsEffectSdkContext.functionalityAuthorised("jokeCaption")) {
            Log.e(logTag, "Functionality jokeCaption is not authorised!");
            return null;
        }
        // Reloading from sourceItems picks up changes made by setSourceItems and drops animations
        // from any earlier run.
        this.subtitles.clear();
        this.captionItems.clear();
        this.timelineCaptions.clear();
        this.loadSubtitles(sourceItems);
        // Applied after the reload, because fillSubtitle would otherwise overwrite it with the
        // computed size.
        if (this.selectedIndex != -1) {
            ((CaptionItem)this.captionItems.get(this.selectedIndex)).setFontSize(this.defaultFontSize);
        }
        timelineCaptions.clear();
        // If the context or the track is missing, widths are not refreshed, but layoutLine and
        // buildXml still run.
        streamingContext = NvsStreamingContext.getInstance();
        if (streamingContext == null) {
            Log.e(logTag, "mStreamingContext is null!");
        } else {
            // 设置视频的像素尺寸和显示比例
            NvsVideoResolution videoEditRes = new NvsVideoResolution();
            videoEditRes.imageWidth = videoWidth;
            videoEditRes.imageHeight = videoHeight;
            videoEditRes.imagePAR = new NvsRational(1, 1);
            // 创建一个帧率
            NvsRational videoFps = new NvsRational(25, 1);
            // 创建一个音频采样率
            NvsAudioResolution audioEditRes = new NvsAudioResolution();
            audioEditRes.sampleRate = 44100;
            audioEditRes.channelCount = 2;
            // A temporary 25 fps, 44100 Hz stereo timeline at the stored size, used only to
            // measure caption widths.
            timeline = streamingContext.createTimeline(videoEditRes, videoFps, audioEditRes);

            videoTrack = timeline.appendVideoTrack();
            if (videoTrack == null) {
                Log.e(logTag, "mCalculateVideoTrack is null!");
            } else {
                for (int i = 0; i < clipPaths.size(); ++i) {
                    NvsVideoClip calculateClip = videoTrack.appendClip((String) clipPaths.get(i));
                    if (calculateClip == null) {
                        Log.e(logTag, "clip is null!");
                    }
                }

                if (timeline != null) {
                    if (captionItems != null) {
                        for (int i = 0; i < captionItems.size(); i++) {
                            // Captions start 1000 apart and last 10000; only their rendered bounds
                            // matter here, and updateCaptionWidths reads them.
                            NvsTimelineCaption timelineCaption = timeline.addCaption(((CaptionItem) captionItems.get(i)).getText(), i * 1000, 10000L, null);
                            if (timelineCaption != null) {
                                timelineCaption.setFontSize(((CaptionItem) captionItems.get(i)).getFontSize());
                                timelineCaption.setFontFamily((String) fontFamilies.get(i));
                                timelineCaptions.add(timelineCaption);
                            }
                        }
                    }
                    // 字幕渲染下更新字幕宽度
                    updateCaptionWidths();

                    // 用完记得释放掉
                    videoTrack.removeAllClips();
                    // The measuring timeline is removed once the widths are read.
                    streamingContext.removeTimeline(timeline);
                } else {
                    Log.e(logTag, "mCalculateTimeline is null!");
                }
            }
        }
        // Runs after the widths are measured, since layoutLine's scale choice and the right-side
        // moves in addTransitions read them.
        for (int e = 0; e < captionItems.size(); e ++) {
            this.layoutLine(e);
        }
        // The markup reflects the current colors, fonts and style indexes as well as the new
        // animations.
        return this.buildXml();
    }

    /**
     * 存储每一条字幕的颜色参数
     * @param line  索引值
     * @param color  存进来的字幕颜色
     */
    public void setLineColor(int line,  String color)
    {
        // Valid lines run from 0 to captionItems.size() - 1; other values are logged and ignored.
        if (line < 0) {
            Log.e(logTag, "error:line number is invaild!");
        } else {
            if (line > captionItems.size() - 1) {
                Log.e(logTag, "error:line number is invaild!");
            } else {
                if (colors == null || colors.size() == 0) {
                    Log.e(logTag, "Color list is null");
                    return;
                }
                // Expects comma-separated integers from 0 to 255 and stores each divided by 255:
                // "255,0,0,255" becomes "1.0,0.0,0.0,1.0". A non-integer part throws
                // NumberFormatException.
                String[] rgba = color.split(",");
                String rgbaString = "";
                for (int k = 0; k < rgba.length; ++k) {
                    float temp =  (Integer.valueOf(rgba[k]).intValue() / 255f);
                    if (k != rgba.length - 1) {
                        rgbaString += temp + ",";
                    } else {
                        rgbaString += temp ;
                    }
                }
                // buildXml writes this string as the line's color attribute on the next generate()
                // call.
                colors.set(line, rgbaString);
            }
        }
    }

    /**
     * 设置字幕的字体
     * @param font 字体名称
     */
    public void setFontFamily(String font)
    {
        // "none" maps to the empty name, which buildXml writes as fontFamily="".
        if (font.equals("none")) { font = ""; }
        for (int i = 0; i < captionItems.size(); i++) {
            // Applied to every current line; generate() reads fontFamilies for measuring and
            // buildXml reads them for the markup.
            fontFamilies.set(i, font);
            ((CaptionItem)captionItems.get(i)).setFontFamily(font);
        }
    }

    /**
     *  生成自定义字幕数据条目参数
     * @param file 字幕数据条目数组
     */
    public void setSourceItems(ArrayList file) {
        CaptionTemplates.toEntryList(file);
        // The per-line lists were sized from the constructor's data, so a list of any other size
        // is ignored without a log.
        if (file.size() != fileCount) {
            return;
        }
        // Takes effect at the next generate() call, which reloads the items from sourceItems.
        this.sourceItems = CaptionTemplates.toEntryList(file);
    }
}
