/*
 * Binds Picture objects to grid cells, drawing each thumbnail with Glide and a selection mark
 * chosen from the picture's status. The adapter keeps its own list, which setPictures refills. It
 * also holds a mode value that the fragment reads and writes to track selection mode.
 */
package screen.recorder.modules.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import screen.recorder.dao.entity.Picture;
import screen.recorder.modules.player.TimeFormatter;

public class PictureGridAdapter extends BaseAdapter {

    private int mode = 0;
    private Context context;
    private LayoutInflater inflater;
    private List<Picture> pictures = new ArrayList<>();

    public PictureGridAdapter(Context c) {
        context = c;
        inflater = LayoutInflater.from(context);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int m) {
        mode = m;
    }

    /**
     * Copies the entries rather than keeping the caller's list, so later changes to that list
     * appear only after another call. A null argument leaves the current contents unchanged.
     */
    public void setPictures(List<Picture> list) {
        if (list == null) {
            return;
        }
        pictures.clear();
        pictures.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (pictures != null) {
            return pictures.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return pictures.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Picture picture = pictures.get(position);
        ViewHolder holder;
        // New cells are inflated once and their views are cached in a ViewHolder set as the tag;
        // recycled cells reuse the holder found through getTag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_picture_list, parent, false);
            holder = new ViewHolder();
            holder.preview = (ImageView) convertView.findViewById(R.id.iv_preview);
            holder.selectedMark = (ImageView) convertView.findViewById(R.id.iv_selected);
            holder.container = (ViewGroup) convertView.findViewById(R.id.picture_item_container);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.container.setVisibility(View.VISIBLE);

        // status: 0 = normal, 1 = selectable, 2 = selected
        if (picture.status == 0) {
            holder.selectedMark.setVisibility(View.GONE);
        } else if (picture.status == 1) {
            holder.selectedMark.setBackgroundResource(R.drawable.camera_round_square_line);
            holder.selectedMark.setVisibility(View.VISIBLE);
        } else if (picture.status == 2) {
            holder.selectedMark.setBackgroundResource(R.drawable.ic_image_selected);
            holder.selectedMark.setVisibility(View.VISIBLE);
        }

        // Loads the file at the picture's path and first shows a version at 0.2 of the full size.
        // A failure here is printed so the cell is still returned.
        try {
            Glide.with(TimeFormatter.resolveContext(context))
                    .load(picture.path)
                    .thumbnail(0.2f)
                    .into(holder.preview);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return convertView;
    }

    class ViewHolder {
        ImageView preview;
        ImageView selectedMark;
        ViewGroup container;
    }
}
