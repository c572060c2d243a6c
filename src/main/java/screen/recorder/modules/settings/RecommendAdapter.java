/*
 * Shows recommended apps, each row with an icon that Glide loads from a URL, plus a title and a
 * description. setItems copies the given entries into an internal list and refreshes the view, and
 * clear empties that list. Rows are recycled through a holder in the view tag. Each bind resets
 * every widget, so a reused row keeps nothing from its previous item.
 */
package screen.recorder.modules.settings;

import android.animation.AnimatorSet;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import screen.recorder.utils.recommend.RecommendAppInfo;

public class RecommendAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Stays null until the first setItems call; getCount reports zero until then.
     */
    private List<RecommendAppInfo> apps;
    private AnimatorSet animator;

    public RecommendAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Empties the list in place without calling notifyDataSetChanged, so a view already showing
     * the list is not told of the change here.
     */
    public void clear() {
        if (null != animator) {
            animator = null;
        }

        if (null != apps) {
            apps.clear();
        }
    }

    /**
     * Copies the entries instead of keeping the caller's list, so later changes to that list don't
     * reach the adapter; a null argument counts as an empty list.
     */
    public void setItems(List<RecommendAppInfo> appInfos) {
        if (null == appInfos) {
            appInfos = new ArrayList<>();
        }

        if (null == apps) {
            apps = new ArrayList<>();
        }

        apps.clear();
        apps.addAll(appInfos);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (null != apps) {
            return apps.size();
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppViewHolder holder;
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.setting_recommend_layout, parent, false);
            holder = new AppViewHolder();
            holder.icon = (ImageView)convertView.findViewById(R.id.iv_icon);
            holder.title = (TextView)convertView.findViewById(R.id.tv_title);
            holder.desc = (TextView)convertView.findViewById(R.id.tv_desc);
            convertView.setTag(holder);
        }
        else {
            holder = (AppViewHolder)convertView.getTag();
        }

        RecommendAppInfo appInfo = apps.get(position);
        // An empty URL, or an exception while starting the load, falls back to the default
        // drawable; Glide also shows that drawable while loading and on a load error.
        if (!TextUtils.isEmpty(appInfo.iconUrl)) {
            try {
                RequestOptions options = new RequestOptions();
                options.placeholder(R.drawable.ic_recommend_default);
                options.error(R.drawable.ic_recommend_default);
                Glide.with(context).load(appInfo.iconUrl).apply(options).into(holder.icon);
            } catch (Exception e) {
                holder.icon.setImageResource(R.drawable.ic_recommend_default);
            }
        } else {
            holder.icon.setImageResource(R.drawable.ic_recommend_default);
        }

        // Missing text hides the view (GONE) rather than leaving a blank line; setting VISIBLE is
        // needed because a recycled row may have been hidden by an earlier item.
        if (!TextUtils.isEmpty(appInfo.title)) {
            holder.title.setText(appInfo.title);
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(appInfo.detail)) {
            holder.desc.setText(appInfo.detail);
            holder.desc.setVisibility(View.VISIBLE);
        } else {
            holder.desc.setVisibility(View.GONE);
        }

        return convertView;
    }

    static class AppViewHolder {
        ImageView icon;
        TextView title;
        TextView desc;
    }

}
