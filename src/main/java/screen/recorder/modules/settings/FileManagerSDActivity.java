/*
 * Navigation state lives in currentDir and the files list. showDir replaces both and refreshes the
 * adapter, and each row tap calls showDir with that row's path, so going up and going down follow
 * the same path. The select button writes currentDir, with a trailing separator, to preferences
 * and closes the screen.
 */
package screen.recorder.modules.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import screen.recorder.R;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.dao.StorageUtils;

/**
 * Folder browser for the save location: lists the folders of the current one (".." goes up)
 * and stores the chosen folder as the recording root read by StorageUtils.
 */
public class FileManagerSDActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Backing list shared with the adapter; it is cleared and refilled in place so the adapter
     * keeps the same reference.
     */
    private final List<FileInfo> files = new ArrayList<>();
    private FileAdapter adapter;
    private TextView pathText;
    private File currentDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_manager_sd);
        pathText = (TextView) findViewById(R.id.tv_path);
        ListView listView = (ListView) findViewById(R.id.lv_files);
        adapter = new FileAdapter(this, files);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        findViewById(R.id.tv_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trailing separator lets readers append a file name directly, e.g.
                // /sdcard/Movies becomes /sdcard/Movies/.
                PrefUtils.put(getApplicationContext(), "save_audio_file_path",
                        currentDir.getAbsolutePath() + File.separator);
                finish();
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // With no stored folder the browser starts in the app's internal files directory.
        String root = StorageUtils.getAudioFilePath(this);
        showDir(new File(root != null ? root : getFilesDir().getAbsolutePath()));
    }

    private void showDir(File dir) {
        currentDir = dir;
        pathText.setText(dir.getAbsolutePath());
        files.clear();
        // The filesystem root has no parent, so no up row appears there.
        if (dir.getParentFile() != null) {
            FileInfo up = new FileInfo();
            up.setName(getString(R.string.file_manager_up));
            up.setPath(dir.getParent());
            files.add(up);
        }
        // listFiles gives null when the folder can't be read or isn't a directory; the list then
        // holds only the up row, if any.
        File[] children = dir.listFiles();
        if (children != null) {
            // Files are sorted by their path names, so folders appear in name order within this
            // directory.
            Arrays.sort(children);
            for (File child : children) {
                // Only visible folders are offered; plain files are skipped.
                if (child.isDirectory() && !child.isHidden()) {
                    FileInfo info = new FileInfo();
                    info.setName(child.getName());
                    info.setPath(child.getAbsolutePath());
                    files.add(info);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes files directly because the adapter shows that same list, with the
        // up row at position 0 when present.
        showDir(new File(files.get(position).getPath()));
    }
}
