/*
 * Shows MusicInfo items as two-line rows (the title, then the artist and formatted duration) and
 * tracks one highlighted row. setMusicList copies tracks into the fragment's own list, which backs
 * the adapter. A tap passes the track and isLocal() to the hosting SelectMusicActivity, then
 * highlights that row, or clears the highlight if the track was playing before the tap. The host
 * activity must be a SelectMusicActivity for the cast in the click handler to succeed.
 */
package screen.recorder.sdk.edit.music;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import screen.recorder.sdk.utils.TimeFormatter;
import screen.recorder.sdk.utils.dataInfo.MusicInfo;

/** A list of music tracks; a tap hands the track to SelectMusicActivity.selectMusic and marks the row. */
abstract class MusicListFragment extends Fragment {
    /**
     * The same list instance is handed to the adapter and changed in place, so the adapter shows
     * updates after notifyDataSetChanged.
     */
    private final List<MusicInfo> musics = new ArrayList<>();
    private ArrayAdapter<MusicInfo> adapter;
    /**
     * Index of the highlighted row, or -1 for none; because it indexes musics, it is reset
     * whenever the list is replaced.
     */
    private int selected = -1;

    /** True for the list of the device's music. */
    abstract boolean isLocal();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getContext());
        // Uses the platform two-line row; getView overwrites both text lines rather than relying
        // on the text ArrayAdapter fills into text1.
        adapter = new ArrayAdapter<MusicInfo>(getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, musics) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                MusicInfo music = getItem(position);
                TextView title = (TextView) row.findViewById(android.R.id.text1);
                TextView detail = (TextView) row.findViewById(android.R.id.text2);
                title.setText(music.getTitle());
                title.setTextColor(Color.WHITE);
                detail.setText(music.getArtist() + "  " + TimeFormatter.formatTime(music.getDuration()));
                detail.setTextColor(Color.LTGRAY);
                // The background is set on every bind, because a recycled row would otherwise keep
                // another row's highlight.
                row.setBackgroundColor(position == selected ? getResources().getColor(R.color.music_selected_row) : Color.TRANSPARENT);
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MusicInfo music = musics.get(position);
                // Captured before selectMusic is called, so the highlight decision uses the play
                // state from before the tap.
                boolean wasPlaying = music.isPlay();
                ((SelectMusicActivity) getActivity()).selectMusic(music, isLocal());
                selected = wasPlaying ? -1 : position;
                adapter.notifyDataSetChanged();
            }
        });
        return listView;
    }

    public void setMusicList(List<MusicInfo> list) {
        musics.clear();
        // A null list is treated as empty.
        if (list != null) {
            musics.addAll(list);
        }
        selected = -1;
        // The adapter is null until onCreateView runs; the copied data is shown once the view is
        // built.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void clearSelection() {
        selected = -1;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
