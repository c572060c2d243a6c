/*
 * Lists the device's video files in a multi-choice list, caps how many can be checked, and passes
 * the checked paths to the editor through the shared TimelineData. loadData fills the paths field
 * and the adapter's names in the same order, so a list position is also an index into paths.
 * onItemClick undoes any check that goes over the cap. onClick turns each checked position into a
 * ClipInfo, sets the editor's size and ratio, starts VideoEditActivity and then finishes the top
 * screen of the navigator stack.
 */
package screen.recorder.sdk.selectmedia;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import screen.recorder.R;
import screen.recorder.sdk.base.BaseActivity;
import screen.recorder.sdk.edit.VideoEditActivity;
import screen.recorder.sdk.edit.listener.TitleBarClickListener;
import screen.recorder.sdk.edit.view.CustomTitleBar;
import screen.recorder.sdk.utils.ActivityNavigator;
import screen.recorder.sdk.utils.EditorUtils;
import screen.recorder.sdk.utils.dataInfo.ClipInfo;
import screen.recorder.sdk.utils.dataInfo.TimelineData;

/**
 * Picks videos from MediaStore (newest first, at most "limitMediaCount" of them; -1 for no limit), puts them into
 * TimelineData and opens the video editor.
 */
public class SelectMediaActivity extends BaseActivity {
    private CustomTitleBar titleBar;
    private ListView mediaList;
    /**
     * Absolute file paths in query order (newest first). Each path is added together with its
     * display name, so list position i always maps to paths.get(i).
     */
    private final ArrayList<String> paths = new ArrayList<>();
    /**
     * Stays -1 when no extra is given. Any value of 0 or below means no cap, because the click
     * check only runs when the value is positive.
     */
    private int limitMediaCount = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_media;
    }

    @Override
    protected void initViews() {
        titleBar = (CustomTitleBar) findViewById(R.id.title_bar);
        mediaList = (ListView) findViewById(R.id.media_list);
        mediaList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mediaList.setEmptyView(findViewById(R.id.tv_media_empty));
        findViewById(R.id.btn_next).setOnClickListener(this);
    }

    @Override
    protected void setupTitleBar() {
        titleBar.setTextCenter(R.string.select_media_title);
    }

    @Override
    protected void loadData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing key keeps the -1 default, so an intent without this extra allows any
            // number of picks.
            limitMediaCount = extras.getInt("limitMediaCount", -1);
        }
        ArrayList<String> names = new ArrayList<>();
        String[] columns = {MediaStore.Video.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                    MediaStore.Video.Media.DATE_ADDED + " DESC");
            // A null cursor ends the loop at once, leaving the names list empty so the list shows
            // the empty view set in initViews.
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows with no path, or whose path is not an existing regular file, are skipped,
                // so nothing listed points at a missing file.
                if (path != null && new File(path).isFile()) {
                    paths.add(path);
                    names.add(new File(path).getName());
                }
            }
        } catch (RuntimeException e) {
            // no readable media store
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        mediaList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
    }

    @Override
    protected void bindListeners() {
        titleBar.setOnTitleBarClickListener(new TitleBarClickListener() {
            @Override
            public void onBackClick() {
                ActivityNavigator.getInstance().finishCurrentActivity();
            }
        });
        mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is already checked when this runs, so a count above the cap means this
                // click went past it. For example, with a limit of 3 the fourth check makes the
                // count 4 and is undone at once.
                if (limitMediaCount > 0 && mediaList.getCheckedItemCount() > limitMediaCount) {
                    mediaList.setItemChecked(position, false);
                    Toast.makeText(SelectMediaActivity.this, getString(R.string.select_media_limit, limitMediaCount), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btn_next) {
            return;
        }
        ArrayList<ClipInfo> clips = new ArrayList<>();
        SparseBooleanArray checked = mediaList.getCheckedItemPositions();
        // Loops over paths instead of the sparse array so the clips keep list order. Positions
        // that were never touched read as false.
        for (int i = 0; i < paths.size(); i++) {
            if (checked.get(i)) {
                ClipInfo clip = new ClipInfo();
                clip.setFilePath(paths.get(i));
                clips.add(clip);
            }
        }
        if (clips.isEmpty()) {
            Toast.makeText(this, R.string.select_media_none, Toast.LENGTH_SHORT).show();
            return;
        }
        // Ratio 2 and the resolution for ratio 2 (720x1280 portrait, from
        // EditorUtils.getResolution) are set together, so the timeline size matches the make
        // ratio.
        TimelineData.instance().setVideoResolution(EditorUtils.getResolution(2));
        TimelineData.instance().setClipInfoData(clips);
        TimelineData.instance().setMakeRatio(2);
        ActivityNavigator.getInstance().startActivity(this, VideoEditActivity.class, null);
        // finishCurrentActivity finishes whichever screen is on top of the navigator stack, which
        // is not necessarily this object.
        ActivityNavigator.getInstance().finishCurrentActivity();
    }
}
