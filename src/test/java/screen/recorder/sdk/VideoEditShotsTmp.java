package screen.recorder.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import screen.recorder.sdk.edit.VideoEditActivity;
import screen.recorder.sdk.edit.music.SelectMusicActivity;
import screen.recorder.sdk.utils.NumberParser;
import screen.recorder.sdk.utils.dataInfo.ClipInfo;
import screen.recorder.sdk.utils.dataInfo.TimelineData;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoEditShotsTmp {
    static void shot(Activity a, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/veshots/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void shots() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File f = new File(Environment.getExternalStorageDirectory(), "a.mp4");
        f.getParentFile().mkdirs();
        new FileOutputStream(f).close();
        ArrayList<ClipInfo> clips = new ArrayList<>();
        ClipInfo c = new ClipInfo();
        c.setFilePath(f.getAbsolutePath());
        clips.add(c);
        TimelineData.instance().setVideoResolution(NumberParser.getResolution(2));
        TimelineData.instance().setClipInfoData(clips);
        shot(Robolectric.buildActivity(VideoEditActivity.class).setup().get(), "editor");
        shot(Robolectric.buildActivity(SelectMusicActivity.class).setup().get(), "music");
        shot(Robolectric.buildActivity(ParameterSettingActivity.class).setup().get(), "settings");
    }
}
