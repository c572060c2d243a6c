/*
 * Single Robolectric test that walks the app from its launcher activity. It marks external storage
 * mounted with registered space, starts a local API server and passes its root url in a system
 * property. It then builds activities from a queue, at most 10 screens. For each screen it runs
 * the main looper for up to 5 seconds, prints the class and visible texts, and draws the decor
 * view to a PNG. Intents an activity started are followed only when that activity is finishing.
 */
package screen.recorder;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's part under Robolectric: starts the manifest's launcher activity, follows each activity it starts
 * until one stays (an activity that stays is not followed further), prints each screen's class and visible texts and saves target/screens/NN-Name.png.
 * The stand-in YouTube server is started and the app pointed at it. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1,000,000 blocks for the storage directory, half of them free and available,
        // so free-space checks see room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        standin.youtube.YoutubeApiServer youtube = standin.youtube.YoutubeApiServer.start();
        System.setProperty("youtube.root.url", youtube.rootUrl());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Starts from the first match but prefers an entry whose targetActivity is null, which is
        // a real activity rather than an alias. With several such entries, the last one wins.
        ResolveInfo launcher = found.get(0);
        for (ResolveInfo info : found) {
            if (info.activityInfo.targetActivity == null) {
                launcher = info;
            }
        }
        Deque<Intent> queue = new ArrayDeque<>();
        queue.add(main.setClassName(RuntimeEnvironment.getApplication(), launcher.activityInfo.name));
        File dir = new File("target/screens");
        dir.mkdirs();
        // n counts screens from 1, and the loop stops after the tenth even if intents remain, so a
        // launch path that loops still ends.
        for (int n = 1; !queue.isEmpty() && n <= 10; n++) {
            Intent next = queue.poll();
            // The component's class is loaded by name, and asSubclass throws if it is not an
            // Activity.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, next).setup().get();
            // Advances the shadow clock by up to 5 seconds and runs what falls due, so delayed
            // work posted at start-up takes effect before the screen is read.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            View root = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            collectTexts(root, texts);
            System.out.println("Screen " + n + ": " + cls.getName() + " " + texts);
            // A decor view that was never laid out has zero size, and a zero-size bitmap cannot be
            // created, so no image is saved then.
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                // The screen number is padded to two digits: screen 3 of a class named Main is
                // saved as 03-Main.png.
                try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", n, cls.getSimpleName())))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            Deque<Intent> started = new ArrayDeque<>();
            // push adds at the front, so started holds the intents last-started first and they are
            // queued in that reverse order.
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                started.push(intent);
            }
            // A screen that is not finishing is the one that stays, so its started intents are
            // dropped by iterating an empty deque. A finishing screen hands its intents on.
            for (Intent intent : activity.isFinishing() ? started : new ArrayDeque<Intent>()) {
                // An implicit intent has no component, so it is only printed and not followed.
                if (intent.getComponent() == null) {
                    System.out.println("Leaves the app: " + intent);
                } else {
                    queue.add(intent);
                }
            }
        }
    }

    /**
     * Walks the tree depth-first in child order, skipping any view that is not VISIBLE together
     * with its whole subtree. Buttons and edit texts extend TextView, so their text is collected
     * too, while empty texts add nothing.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
