/*
 * Robolectric tests for the video editor flow: export, music picking and trimming, the result
 * page, the parameter settings and the caption generator. Media files are arbitrary bytes on
 * shadow external storage, and their durations are registered with the metadata retriever and
 * media player shadows. The editor reads its clips from the shared TimelineData, so openEditor
 * fills it before building the activity, and setUp clears it and BackupData before each test.
 * Exports and the music list load off the main thread, so waitForStart and pickFirstLocalMusic
 * poll the main looper with short real sleeps until the result appears.
 */
package screen.recorder.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalnotro.CaptionGenerator;
import com.dalnotro.CaptionItem;
import com.meicam.sdk.NvsAudioResolution;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import screen.recorder.R;
import screen.recorder.dao.StorageUtils;
import screen.recorder.dao.database.DaoUtil;
import screen.recorder.dao.entity.Video;
import screen.recorder.modules.event.RefreshMainVideoPage;
import screen.recorder.modules.player.PlayerManager;
import screen.recorder.sdk.edit.VideoEditActivity;
import screen.recorder.sdk.edit.VideoEditResultActivity;
import screen.recorder.sdk.edit.data.BackupData;
import screen.recorder.sdk.edit.music.LocalMusicFragment;
import screen.recorder.sdk.edit.music.SelectMusicActivity;
import screen.recorder.sdk.selectmedia.SelectMediaActivity;
import screen.recorder.sdk.utils.EditorUtils;
import screen.recorder.sdk.utils.ParameterSettingValues;
import screen.recorder.sdk.utils.ParameterStore;
import screen.recorder.sdk.utils.dataInfo.ClipInfo;
import screen.recorder.sdk.utils.dataInfo.MusicInfo;
import screen.recorder.sdk.utils.dataInfo.TimelineData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoEditTest {
    private Application app;
    /**
     * Collects RefreshMainVideoPage events only while a test has this object registered.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void on(RefreshMainVideoPage event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage must be mounted and its permissions granted before any file is written or the
        // editor can save.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Both are shared instances that would otherwise carry clips and backups over from an
        // earlier test.
        TimelineData.instance().clear();
        BackupData.instance().clear();
    }

    private File writeMedia(String name, int lengthMs) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "Movies/" + name);
        file.getParentFile().mkdirs();
        // 200 KiB of patterned, non-zero bytes, so comparing the exported copy with the source
        // means something; the content is not real media.
        byte[] bytes = new byte[200 * 1024];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // Registers lengthMs with both shadows for this exact path, so the app reads the given
        // duration from either API.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getAbsolutePath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(lengthMs));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(lengthMs, 0));
        return file;
    }

    /** Puts the file in the media store the device's way. */
    private void scan(File file) {
        MediaScannerConnection.scanFile(app, new String[]{file.getAbsolutePath()}, null, null);
    }

    private VideoEditActivity openEditor(File clip) {
        ArrayList<ClipInfo> clips = new ArrayList<>();
        ClipInfo info = new ClipInfo();
        info.setFilePath(clip.getAbsolutePath());
        clips.add(info);
        // Timeline data is set before the activity is built, so its setup sees one clip, the
        // resolution for ratio 2 and the matching make ratio.
        TimelineData.instance().setVideoResolution(EditorUtils.getResolution(2));
        TimelineData.instance().setClipInfoData(clips);
        TimelineData.instance().setMakeRatio(2);
        return Robolectric.buildActivity(VideoEditActivity.class).setup().get();
    }

    private static Intent waitForStart(Activity activity) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s of real time; each round runs posted main-thread
        // work from the background export before checking for a started activity, and null means
        // nothing started in time.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void editorExportsClipToNewRowAndResultPage() throws Exception {
        File clip = writeMedia("clip.mp4", 4000);
        VideoEditActivity editor = openEditor(clip);

        editor.findViewById(R.id.btn_watermark).performClick();
        // Clicking the watermark button changes its label to the "remove" text.
        assertEquals(app.getString(R.string.video_edit_watermark_remove), text(editor, R.id.btn_watermark));
        ((EditText) editor.findViewById(R.id.et_caption)).setText("Hello\nWorld");
        editor.findViewById(R.id.btn_caption).performClick();
        // A non-empty caption only produces the "unavailable" toast.
        assertEquals(app.getString(R.string.video_edit_caption_unavailable), ShadowToast.getTextOfLatestToast());

        // Registered only around the export, so exactly the refresh it posts is counted.
        EventBus.getDefault().register(this);
        editor.findViewById(R.id.btn_export).performClick();
        Intent next = waitForStart(editor);
        EventBus.getDefault().unregister(this);
        assertEquals("the video list reloads", 1, events.size());
        assertNotNull(next);
        assertEquals(VideoEditResultActivity.class.getName(), next.getComponent().getClassName());
        Video video = next.getParcelableExtra("video");
        // The exported file's bytes equal the source clip's, and its duration comes from the 4000
        // ms registered in writeMedia.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(new File(video.path).toPath()));
        assertEquals(4000, video.duration);
        assertTrue(editor.isFinishing());
        boolean stored = false;
        for (Video row : DaoUtil.getVideoList(app)) {
            // The export must also appear as a row in the video database, matched by path.
            stored |= video.path.equals(row.path);
        }
        assertTrue(stored);

        VideoEditResultActivity result = Robolectric.buildActivity(VideoEditResultActivity.class, next).setup().get();
        assertEquals(video.name.replace(".mp4", ""), text(result, R.id.tv_title));
        // The size line is the video-size label followed directly by the formatted byte count of
        // the source clip.
        assertEquals(app.getString(R.string.video_size) + StorageUtils.formatSize(clip.length()), text(result, R.id.tv_size));
    }

    @Test
    public void musicPickedFromMediaStoreReachesEditorTrimmedTo15s() throws Exception {
        scan(writeMedia("Song.mp3", 60000));
        VideoEditActivity editor = openEditor(writeMedia("clip.mp4", 4000));

        editor.findViewById(R.id.btn_music).performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        // The music button starts the picker for a result, with source code 5001 for the editor.
        assertEquals(5001, request.intent.getIntExtra("select_music_from", 0));
        MusicInfo music = pickFirstLocalMusic(request.intent);
        assertEquals(0, music.getTrimIn());
        // Trim values are the millisecond duration times 1000, so the 60 s song is capped at 15 s,
        // which is 15000000.
        assertEquals(15000000L, music.getTrimOut());

        Intent data = new Intent().putExtra("select_music", music);
        // Hands the picked music back as the picker's result; the label then shows the file name
        // without its extension.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, data);
        assertEquals("Song", text(editor, R.id.tv_music_name));
    }

    @Test
    public void musicTrimCapOnlyFromEditorAndOnlyPastFifteenSeconds() throws Exception {
        scan(writeMedia("short.mp3", 10000));
        Intent fromEditor = new Intent(app, SelectMusicActivity.class).putExtra("select_music_from", 5001);
        // From the editor (5001), a 10 s track is under the cap and keeps its full 10000000.
        assertEquals(10000000L, pickFirstLocalMusic(fromEditor).getTrimOut());

        scan(writeMedia("long.mp3", 60000)); // listed by title, before "short"
        Intent fromElsewhere = new Intent(app, SelectMusicActivity.class).putExtra("select_music_from", 5002);
        // From any other source (here 5002), the 60 s track is not capped and keeps 60000000.
        assertEquals(60000000L, pickFirstLocalMusic(fromElsewhere).getTrimOut());
    }

    private MusicInfo pickFirstLocalMusic(Intent intent) throws InterruptedException {
        SelectMusicActivity picker = Robolectric.buildActivity(SelectMusicActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) picker.findViewById(R.id.viewpager);
        // the page shown first is the local music, under its selected tab
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()) instanceof LocalMusicFragment);
        ListView list = null;
        // The local list fills asynchronously, so this polls up to 500 times, 10 ms each, until
        // the fragment's view is a ListView with at least one item.
        for (int i = 0; i < 500 && (list == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment fragment : picker.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof LocalMusicFragment) {
                    // The local music fragment's root view is the list itself.
                    list = (ListView) fragment.getView();
                }
            }
        }
        // A real row view from the adapter is passed, so the click handler sees the same view a
        // tap would give.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        picker.findViewById(R.id.select_music_use_btn).performClick();
        assertTrue(picker.isFinishing());
        // The chosen track comes back in the picker's result intent as a serializable extra.
        return (MusicInfo) shadowOf(picker).getResultIntent().getSerializableExtra("select_music");
    }

    @Test
    public void resultPageContinuesEditingAndGoesBackToMediaPicker() throws Exception {
        File clip = writeMedia("made.mp4", 4000);
        Video video = new Video();
        video.path = clip.getAbsolutePath();
        video.name = "made.mp4";
        video.size = clip.length();
        Intent open = new Intent(app, VideoEditResultActivity.class).putExtra("video", video);

        VideoEditResultActivity page = Robolectric.buildActivity(VideoEditResultActivity.class, open).setup().get();
        // The title is the file name without ".mp4".
        assertEquals("made", text(page, R.id.tv_title));
        page.findViewById(R.id.tv_facebook).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        page.findViewById(R.id.tv_continue_edit).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), next.getComponent().getClassName());
        // Continuing to edit puts the file back as clip 0 of the shared timeline data before the
        // editor opens.
        assertEquals(clip.getAbsolutePath(), TimelineData.instance().getClipInfoData().get(0).getFilePath());
        assertTrue(page.isFinishing());

        page = Robolectric.buildActivity(VideoEditResultActivity.class, open).setup().get();
        page.findViewById(R.id.video_item_container).performClick();
        // Tapping the item starts a player.
        assertNotNull(PlayerManager.getCurrentPlayer());
        page.onBackPressed();
        // With a player open, the first back press starts no activity.
        assertNull(shadowOf(page).getNextStartedActivity());
        com.ixbenex.ads.AdLoadHelper.loadCacheAd(screen.recorder.utils.LocalAdConfig.ENUM_SCREEN_FULL_VIDEO_EDIT_LOADING); // as the export does
        shadowOf(Looper.getMainLooper()).idle();
        // After the cached ad has loaded, back starts the interstitial before anything else.
        page.onBackPressed(); // an unpaid user first sees the interstitial; closing it goes on
        org.robolectric.android.controller.ActivityController<com.mopub.mobileads.MoPubActivity> ad = Robolectric.buildActivity(
                com.mopub.mobileads.MoPubActivity.class, shadowOf(page).getNextStartedActivity()).setup();
        ad.get().finish();
        // Only once the ad activity has finished and been destroyed does the page move on to the
        // media picker.
        ad.pause().stop().destroy();
        next = shadowOf(page).getNextStartedActivity();
        assertEquals(SelectMediaActivity.class.getName(), next.getComponent().getClassName());
        // The media picker is opened with limitMediaCount -1.
        assertEquals(-1, next.getIntExtra("limitMediaCount", 0));
    }

    @Test
    public void parameterSettingsRejectBitrateOutsideRangeAndSaveUnderOneKey() {
        ParameterSettingActivity settings = Robolectric.buildActivity(ParameterSettingActivity.class).setup().get();
        EditText bitrate = (EditText) settings.findViewById(R.id.output_bitrate_editText);
        ((RadioButton) settings.findViewById(R.id.output_ratio_1080)).setChecked(true);
        // Checking the 1080 option sets the bitrate hint to the second suggestion string.
        assertEquals(app.getResources().getStringArray(R.array.settingSuggest)[1], bitrate.getHint().toString());
        bitrate.setText("200");
        // Clearing toasts here ensures the next assertion sees only the toast caused by "200.5".
        ShadowToast.reset();
        bitrate.setText("200.5");
        assertEquals(app.getString(R.string.input_error), ShadowToast.getTextOfLatestToast());
        // Leaving the screen saves the values.
        settings.onBackPressed();

        ParameterSettingValues saved = new ParameterSettingValues();
        assertTrue(ParameterStore.getInstance(app).load(app, saved, "paramter"));
        // The saved bitrate is 200, so the rejected 200.5 was not stored.
        assertEquals(200.0, saved.getBitrate(), 0);
        assertEquals(1080, saved.getOutputRatio());

        // Clearing both static instances forces the next activity to reload from storage, as after
        // a restart.
        ReflectionHelpers.setStaticField(ParameterSettingValues.class, "instance", null); // a restart
        ReflectionHelpers.setStaticField(ParameterStore.class, "instance", null);
        settings = Robolectric.buildActivity(ParameterSettingActivity.class).setup().get();
        // The reloaded value is shown as a double, so "200" is displayed as "200.0".
        assertEquals("200.0", ((EditText) settings.findViewById(R.id.output_bitrate_editText)).getText().toString());
        assertTrue(((RadioButton) settings.findViewById(R.id.output_ratio_1080)).isChecked());
    }

    @Test
    public void captionGeneratorMeasuresAndColoursLinesButStopsAtLicence() throws Exception {
        File clip = writeMedia("caption.mp4", 6000);
        NvsAudioResolution audio = new NvsAudioResolution();
        audio.sampleRate = 44100;
        audio.channelCount = 2;
        // The timeline uses the ratio-2 resolution, 25 fps and 44100 Hz stereo audio, and holds
        // the 6 s clip.
        NvsTimeline timeline = NvsStreamingContext.getInstance().createTimeline(EditorUtils.getResolution(2), new NvsRational(25, 1), audio);
        timeline.appendVideoTrack().appendClip(clip.getAbsolutePath());
        // Each source line is "startMs:text"; "1500:World wide" makes a second caption starting at
        // 1500.
        CaptionGenerator generator = new CaptionGenerator(app, new ArrayList<>(Arrays.asList("0:Hello", "1500:World wide")), null, timeline);

        // generate() returns null here, yet the line measuring and colouring below still work.
        assertNull(generator.generate());
        generator.setLineColor(1, "255,0,51,255");
        // Each channel is divided by 255, so 255,0,51,255 becomes 1.0,0.0,0.2,1.0.
        assertEquals("1.0,0.0,0.2,1.0", ((List) field(generator, "colors")).get(1));
        CaptionItem second = (CaptionItem) ((List) field(generator, "captionItems")).get(1);
        assertEquals(1500, second.getStartTime());
        // The computed font size for the second line falls in the range 50 to 61.
        assertTrue(second.getFontSize() >= 50 && second.getFontSize() < 62);
        generator.setSourceItems(new ArrayList<>(Arrays.asList("0:only one")));
        // After setSourceItems is given one line, the stored list still holds two entries.
        assertEquals(2, ((List) field(generator, "sourceItems")).size());
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own runtime class, not
        // inherited ones; setAccessible allows private fields to be read.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
