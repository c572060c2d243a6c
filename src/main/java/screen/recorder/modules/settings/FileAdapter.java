/*
 * Feeds a list of FileInfo entries to an AdapterView and shows only each entry's name, one
 * inflated row per item. The constructor turns a null list into an empty one, so the count is zero
 * instead of a failure. getView reuses recycled rows through a holder kept in the view's tag, so
 * the lookup by id runs only when a row is first inflated.
 */
package screen.recorder.modules.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;

/**
 * Adapter that lists file names.
 */

public class FileAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;

    /**
     * Holds the caller's list itself, not a copy.
     */
    private List<FileInfo> files;

    public FileAdapter(Context context, List<FileInfo> files) {
        this.files = files;
        this.context = context;
        inflater = LayoutInflater.from(context);

        if(files == null){
            this.files = new ArrayList<FileInfo>();
        }
    }

    @Override
    public int getCount() {
        return files != null ? files.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return files != null ? files.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        FileViewHolder holder = null;
        // A null view means no recycled row is available: inflate one without attaching it,
        // because the AdapterView attaches it itself, then cache its TextView in the tag.
        if(view == null){
            view = inflater.inflate(R.layout.show_file_item, viewGroup, false);
            holder = new FileViewHolder();
            holder.name = (TextView)view.findViewById(R.id.file_name);
            view.setTag(holder);
        }else{
            // A recycled row already carries the holder set in the inflate branch.
            holder = (FileViewHolder)view.getTag();
        }
        FileInfo file = files.get(i);
        holder.name.setText(file.getName());
        return view;
    }

    private class FileViewHolder{
        TextView name;
    }
}
