/*
 * ListView adapter with two row kinds: a video row, and an ad row for entries whose itemType is
 * "ad". Video rows fill name, duration and size text and load a thumbnail through Glide. Ad rows
 * wrap one reusable ad view in a FrameLayout. The ad is fetched from NativeAdManager each time an
 * ad row is bound. The view is rebuilt only when a different ad object arrives, and release drops
 * it so the next ad row builds a new one.
 */
package screen.recorder.modules.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mopub.nativeads.NativeAd;

import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import screen.recorder.dao.StorageUtils;
import screen.recorder.dao.entity.Video;
import screen.recorder.modules.player.TimeFormatter;

/**
 * Rows of recorded videos (thumbnail, name, duration, size). A Video whose itemType is "ad"
 * shows the native ad cached by {@link NativeAdManager}. Mode (0 home list, 1 list under the
 * player) is only stored.
 */
public class VideoListAdapter extends BaseAdapter {
    private final Context context;
    private final List<Video> videos = new ArrayList<>();
    private int mode;
    private NativeAd shownAd;
    private View adView;

    public VideoListAdapter(Context context) {
        this.context = context;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setData(List<Video> list) {
        // Same as setVideos.
        setVideos(list);
    }

    public void setVideos(List<Video> list) {
        // A null list is ignored and the current rows stay.
        if (list == null) {
            return;
        }
        // The rows are copied, so later changes to the caller's list do not affect the adapter
        // until the next set.
        List<Video> copy = new ArrayList<>(list);
        videos.clear();
        videos.addAll(copy);
        notifyDataSetChanged();
    }

    public void release() {
        // Rows and ad references are cleared without notifying the list, and the cached ad view is
        // forgotten.
        videos.clear();
        shownAd = null;
        adView = null;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when rows change.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, matching the 0 and 1 from getItemViewType. A recycled view for an ad row is
        // therefore always the FrameLayout built for an ad row, which the cast below relies on.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return "ad".equals(videos.get(position).itemType) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Video video = videos.get(position);
        if (getItemViewType(position) == 1) {
            // The container is reused, but its content is cleared and the ad is placed again. When
            // no ad is available, an empty FrameLayout is returned.
            FrameLayout container = convertView != null ? (FrameLayout) convertView : new FrameLayout(context);
            container.removeAllViews();
            View ad = buildAdView(container);
            if (ad != null) {
                container.addView(ad);
            }
            return container;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_video_list, parent, false);
        }
        ImageView thumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(video.name);
        ((TextView) convertView.findViewById(R.id.tv_duration)).setText(TimeFormatter.formatDuration(video.duration));
        ((TextView) convertView.findViewById(R.id.tv_size)).setText(StorageUtils.formatSize(video.size));
        try {
            // A failing thumbnail load is only printed, and the row keeps its text.
            Glide.with(TimeFormatter.resolveContext(context)).load(video.path).into(thumb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private View buildAdView(ViewGroup container) {
        NativeAd ad = NativeAdManager.getInstance(context).takeAd();
        if (ad == null) {
            return null;
        }
        // The same ad object reuses its rendered view. A new ad, or a view dropped by release, is
        // created, rendered and prepared once and then remembered.
        if (ad != shownAd || adView == null) {
            adView = ad.createAdView(context, container);
            if (adView == null) {
                // No ad view means no row content, and shownAd stays as it was.
                return null;
            }
            ad.renderAdView(adView);
            ad.prepare(adView);
            shownAd = ad;
        }
        // One ad view moves between containers as rows are recycled, so it must leave its old
        // parent before the caller adds it.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        return adView;
    }
}
