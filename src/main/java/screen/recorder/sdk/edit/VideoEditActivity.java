/*
 * Editing follows BaseActivity's fixed order: loadData builds the timeline and restores music,
 * watermark and captions from BackupData, and each later click changes BackupData and the timeline
 * together. Export compiles the whole timeline through the shared streaming context with this
 * activity as the compile callback; the progress, finished and failed callbacks update the screen
 * and clear the exporting flag. On finish the file is recorded as a Video row, the main list is
 * told to refresh, and the result screen takes this one's place.
 */
package screen.recorder.sdk.edit;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnotro.CaptionGenerator;
import com.ixbenex.ads.AdLoadHelper;
import com.meicam.sdk.NvsAudioResolution;
import com.meicam.sdk.NvsAudioTrack;
import com.meicam.sdk.NvsLiveWindow;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsTimelineVideoFx;
import com.meicam.sdk.NvsVideoResolution;
import com.meicam.sdk.NvsVideoTrack;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import screen.recorder.R;
import screen.recorder.common.util.ProStatus;
import screen.recorder.dao.StorageUtils;
import screen.recorder.dao.database.DaoUtil;
import screen.recorder.dao.entity.Video;
import screen.recorder.modules.event.RefreshMainVideoPage;
import screen.recorder.sdk.ParameterSettingActivity;
import screen.recorder.sdk.base.BaseActivity;
import screen.recorder.sdk.edit.data.BackupData;
import screen.recorder.sdk.edit.listener.TitleBarClickListener;
import screen.recorder.sdk.edit.music.SelectMusicActivity;
import screen.recorder.sdk.edit.view.CustomTitleBar;
import screen.recorder.sdk.edit.watermark.WatermarkConfig;
import screen.recorder.sdk.edit.watermark.WatermarkHelper;
import screen.recorder.sdk.utils.ActivityNavigator;
import screen.recorder.sdk.utils.EditorUtils;
import screen.recorder.sdk.utils.ParameterSettingValues;
import screen.recorder.sdk.utils.ParameterStore;
import screen.recorder.sdk.utils.dataInfo.ClipInfo;
import screen.recorder.sdk.utils.dataInfo.MusicInfo;
import screen.recorder.sdk.utils.dataInfo.TimelineData;
import screen.recorder.utils.LocalAdConfig;

/**
 * Video editor: builds a timeline from TimelineData's clips, adds music (SelectMusicActivity), a watermark, captions
 * (one line each, 1.5 s apart) and exports with the output settings of ParameterSettingActivity. The exported file
 * gets a Video row and is shown on VideoEditResultActivity.
 */
public class VideoEditActivity extends BaseActivity implements NvsStreamingContext.CompileCallback {
    /**
     * Request code matched in onActivityResult to pick up SelectMusicActivity's result.
     */
    private static final int REQUEST_MUSIC = 1;

    private CustomTitleBar titleBar;
    private NvsLiveWindow liveWindow;
    private TextView musicNameText;
    private TextView progressText;
    private EditText captionEdit;
    private Button watermarkButton;
    /**
     * Null when the engine could not create a timeline; onClick and onActivityResult then do
     * nothing.
     */
    private NvsTimeline timeline;
    /**
     * Audio track reserved for background music; applyMusic empties it and adds at most one clip.
     */
    private NvsAudioTrack musicTrack;
    /**
     * Current caption effect, kept so a new caption set can remove the previous one first.
     */
    private NvsTimelineVideoFx captionFx;
    /**
     * Path of the running or last export, read by onCompileFinished to build the Video row.
     */
    private String outputPath;
    /**
     * True while a compile is running; blocks a second export until the finished or failed
     * callback clears it.
     */
    private boolean exporting;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_edit;
    }

    @Override
    protected void initViews() {
        titleBar = (CustomTitleBar) findViewById(R.id.title_bar);
        liveWindow = (NvsLiveWindow) findViewById(R.id.live_window);
        musicNameText = (TextView) findViewById(R.id.tv_music_name);
        progressText = (TextView) findViewById(R.id.tv_export_progress);
        captionEdit = (EditText) findViewById(R.id.et_caption);
        watermarkButton = (Button) findViewById(R.id.btn_watermark);
        watermarkButton.setOnClickListener(this);
        findViewById(R.id.btn_music).setOnClickListener(this);
        findViewById(R.id.btn_caption).setOnClickListener(this);
        findViewById(R.id.btn_setting).setOnClickListener(this);
        findViewById(R.id.btn_export).setOnClickListener(this);
    }

    @Override
    protected void setupTitleBar() {
        titleBar.setTextCenter(R.string.video_edit_title);
    }

    @Override
    protected void loadData() {
        ParameterStore.getInstance(this);
        TimelineData data = TimelineData.instance();
        // TimelineData's own resolution wins; otherwise the make ratio picks one, e.g. ratio 1
        // gives 1280x720 and any other ratio 720x1280.
        NvsVideoResolution resolution = data.getVideoResolution() != null ? data.getVideoResolution()
                : EditorUtils.getResolution(data.getMakeRatio());
        NvsAudioResolution audio = new NvsAudioResolution();
        audio.sampleRate = 44100;
        audio.channelCount = 2;
        // A 25 fps timeline with stereo 44100 Hz audio.
        timeline = streamingContext.createTimeline(resolution, new NvsRational(25, 1), audio);
        // A null timeline leaves track null, which the check below treats like a timeline with no
        // clips.
        NvsVideoTrack track = timeline == null ? null : timeline.appendVideoTrack();
        if (track != null) {
            for (ClipInfo clip : data.getClipInfoData()) {
                track.appendClip(clip.getFilePath());
            }
        }
        // Without any clip the screen closes; returning here skips the restore steps, which need
        // musicTrack and the live window.
        if (track == null || track.getClipCount() == 0) {
            Toast.makeText(this, R.string.video_edit_no_clip, Toast.LENGTH_SHORT).show();
            ActivityNavigator.getInstance().finishCurrentActivity();
            return;
        }
        musicTrack = timeline.appendAudioTrack();
        // From here the preview shows the timeline, so later edits appear in the live window.
        streamingContext.connectTimelineWithLiveWindow(timeline, liveWindow);
        BackupData backup = BackupData.instance();
        // Restores the earlier choices; applyMusic also sets the music label when no music is
        // stored.
        applyMusic(backup.getMusic());
        applyWatermark(backup.isWatermarkOn());
        // A null caption leaves the edit box as laid out and adds no caption effect.
        if (backup.getCaptionText() != null) {
            captionEdit.setText(backup.getCaptionText());
            applyCaptions(backup.getCaptionText());
        }
    }

    @Override
    protected void bindListeners() {
        titleBar.setOnTitleBarClickListener(new TitleBarClickListener() {
            @Override
            public void onBackClick() {
                ActivityNavigator.getInstance().finishCurrentActivity();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Every button is ignored when no timeline exists.
        if (timeline == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_music:
                // The extra tells SelectMusicActivity where it was opened from; the chosen music
                // comes back through onActivityResult.
                startActivityForResult(new Intent(this, SelectMusicActivity.class).putExtra("select_music_from", 5001), REQUEST_MUSIC);
                break;
            case R.id.btn_watermark:
                // The toggle is stored first so applyWatermark and a later restore read the same
                // state.
                BackupData.instance().setWatermarkOn(!BackupData.instance().isWatermarkOn());
                applyWatermark(BackupData.instance().isWatermarkOn());
                break;
            case R.id.btn_caption:
                // Captions are stored as typed, blank lines included; applyCaptions drops those
                // when building lines.
                BackupData.instance().setCaptionText(captionEdit.getText().toString());
                applyCaptions(captionEdit.getText().toString());
                break;
            case R.id.btn_setting:
                // Output settings are read from ParameterSettingValues at export time, so changes
                // made there apply to the next export.
                ActivityNavigator.getInstance().startActivity(this, ParameterSettingActivity.class, null);
                break;
            case R.id.btn_export:
                export();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MUSIC && resultCode == RESULT_OK && timeline != null) {
            // A missing intent or extra gives null, which clears the music and its stored choice.
            MusicInfo music = data == null ? null : (MusicInfo) data.getSerializableExtra("select_music");
            BackupData.instance().setMusic(music);
            applyMusic(music);
        }
    }

    private void applyMusic(MusicInfo music) {
        // Clearing first means new music replaces the old clip rather than being added after it.
        musicTrack.removeAllClips();
        if (music != null) {
            // Only the part between trim-in and trim-out is used.
            musicTrack.appendClip(music.getFilePath(), music.getTrimIn(), music.getTrimOut());
        }
        musicNameText.setText(music == null ? getString(R.string.video_edit_no_music) : music.getTitle());
    }

    private void applyWatermark(boolean on) {
        if (on) {
            NvsVideoResolution res = timeline.getVideoRes();
            // A static picture from the app's assets, 160x48 with 20-pixel margins, in a scene the
            // size of the timeline; for a 1280x720 timeline WatermarkConfig's offsets come to 640
            // - 20 - 80 = 540 and 360 - 20 - 24 = 316.
            WatermarkHelper.applyWatermark(timeline, new WatermarkConfig(new WatermarkConfig.Watermark(0,
                    "assets:/watermark/watermark.png", "watermark.png"), 160, 48, 20, 20, new Point(res.imageWidth, res.imageHeight)));
        } else {
            timeline.deleteWatermark();
        }
        // The button label names the action the next click will take.
        watermarkButton.setText(on ? R.string.video_edit_watermark_remove : R.string.video_edit_watermark_add);
    }

    private void applyCaptions(String text) {
        ArrayList<String> lines = new ArrayList<>();
        // Each non-blank, trimmed line starts at 1500 ms times its index among the kept lines;
        // e.g. "Hi", an empty line, then "Bye" gives "0:Hi" and "1500:Bye".
        for (String line : text.split("\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(lines.size() * 1500 + ":" + line.trim());
            }
        }
        // The old effect is removed before anything else, so empty text simply clears the
        // captions.
        if (captionFx != null) {
            timeline.removeTimelineVideoFx(captionFx);
            captionFx = null;
        }
        if (lines.isEmpty()) {
            return;
        }
        String storyboard = new CaptionGenerator(this, lines, liveWindow, timeline).generate();
        // A null storyboard leaves the timeline without captions, since the old effect is already
        // gone.
        if (storyboard == null) {
            Toast.makeText(this, R.string.video_edit_caption_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        // One storyboard effect spans the whole timeline and carries the generated storyboard as
        // its description string.
        captionFx = timeline.addBuiltinTimelineVideoFx(0, timeline.getDuration(), "Storyboard");
        captionFx.setStringVal("Description String", storyboard);
    }

    private void export() {
        // Taps during a running compile are ignored.
        if (exporting) {
            return;
        }
        String dir = StorageUtils.getVideoDirectory(this);
        if (dir == null) {
            Toast.makeText(this, R.string.video_edit_export_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        ParameterSettingValues values = ParameterSettingValues.getInstance();
        // The directory is joined without a separator, so it must end with one; Locale.US keeps
        // the timestamp digits ASCII.
        outputPath = dir + "Edit_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
        streamingContext.setCompileCallback(this);
        // This custom height takes effect because compileTimeline below is asked for the custom
        // resolution grade.
        streamingContext.setCustomCompileVideoHeight(values.getOutputRatio());
        Hashtable<String, Object> config = new Hashtable<>();
        // Bitrate is held in millions of bits per second and converted, e.g. 2.5 becomes 2500000;
        // zero or less leaves the configuration empty.
        if (values.getBitrate() > 0) {
            config.put(NvsStreamingContext.COMPILE_BITRATE, (int) (values.getBitrate() * 1000000));
        }
        streamingContext.setCompileConfigurations(config);
        // The return value only tells whether compiling started; the outcome arrives through the
        // compile callbacks.
        exporting = streamingContext.compileTimeline(timeline, 0, timeline.getDuration(), outputPath,
                NvsStreamingContext.COMPILE_VIDEO_RESOLUTION_GRADE_CUSTOM, NvsStreamingContext.COMPILE_BITRATE_GRADE_HIGH, 0);
        if (exporting) {
            progressText.setVisibility(View.VISIBLE);
            progressText.setText(getString(R.string.video_edit_exporting, 0));
            // Ads: fill the result page's native slot and its back interstitial while exporting.
            if (!ProStatus.isPro(this)) {
                AdLoadHelper.loadCacheAd(LocalAdConfig.ENUM_SCREEN_VIDEO_EDIT_RESULT_NATIVE);
                AdLoadHelper.loadCacheAd(LocalAdConfig.ENUM_SCREEN_FULL_VIDEO_EDIT_LOADING);
            }
        } else {
            Toast.makeText(this, R.string.video_edit_export_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCompileProgress(NvsTimeline timeline, int progress) {
        // Each progress value from the engine fills the same text that export set to 0.
        progressText.setText(getString(R.string.video_edit_exporting, progress));
    }

    @Override
    public void onCompileFinished(NvsTimeline timeline) {
        exporting = false;
        File file = new File(outputPath);
        Video video = new Video();
        // The current time in milliseconds serves as the row id.
        video.id = System.currentTimeMillis();
        video.path = outputPath;
        video.name = file.getName();
        video.mimeType = "video/mp4";
        video.size = file.length();
        video.duration = (int) (timeline.getDuration() / 1000);
        video.dateAdded = file.lastModified();
        video.dateModified = file.lastModified();
        DaoUtil.insert(this, video);
        // Tells the main video list to reload so the new file appears there.
        EventBus.getDefault().post(new RefreshMainVideoPage());
        Bundle bundle = new Bundle();
        bundle.putParcelable("video", video);
        // The result screen gets the new Video as a parcel, then the navigator finishes its top
        // screen.
        ActivityNavigator.getInstance().startActivity(this, VideoEditResultActivity.class, bundle);
        ActivityNavigator.getInstance().finishCurrentActivity();
    }

    @Override
    public void onCompileFailed(NvsTimeline timeline) {
        exporting = false;
        // Hiding the progress line and clearing the flag above let the user try the export again.
        progressText.setVisibility(View.GONE);
        Toast.makeText(this, R.string.video_edit_export_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Detaching the callback from the shared context keeps a compile that ends later from
        // calling into this destroyed screen.
        streamingContext.setCompileCallback(null);
        super.onDestroy();
    }
}
