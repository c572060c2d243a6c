/*
 * Tools tab that opens the media picker for the editor or the editor settings, and hosts a
 * native-ad slot. Its arguments carry the current page and a recommend entry. The title and icon
 * are set directly on the fragment. Another component hands in a ready ad view through
 * showNativeAd and can empty the slot with hideNativeAd.
 */
package screen.recorder.modules.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import screen.recorder.R;
import screen.recorder.common.util.ProStatus;
import screen.recorder.modules.BaseFragment;
import screen.recorder.sdk.ParameterSettingActivity;
import screen.recorder.sdk.selectmedia.SelectMediaActivity;
import screen.recorder.utils.recommend.RecommendAppInfo;

/** The tools tab: the video editor (pick clips first) and the editor settings, plus the ad slot. */
public class ToolsFragment extends BaseFragment {

    private ViewGroup nativeAdContainer;

    public static ToolsFragment newInstance(MainFragment.CurrentPage currentPage, String fragmentTitle,
                                            int iconId, RecommendAppInfo recommendMenu) {
        // Title and icon go through setters, while the page and recommend info go into the
        // arguments bundle.
        ToolsFragment fragment = new ToolsFragment();
        fragment.setFragmentTitle(fragmentTitle);
        fragment.setTitleId(iconId);
        Bundle bundle = new Bundle();
        bundle.putSerializable("current_page", currentPage);
        bundle.putParcelable("recommend_info_menu", recommendMenu);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tools;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        nativeAdContainer = (ViewGroup) view.findViewById(R.id.native_ad_container);
        view.findViewById(R.id.tools_video_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, SelectMediaActivity.class);
                // Both extras are passed unchanged to SelectMediaActivity, which reads them.
                intent.putExtra("visitMethod", 1001);
                intent.putExtra("limitMediaCount", -1);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.tools_edit_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, ParameterSettingActivity.class));
            }
        });
    }

    public void showNativeAd(View adView) {
        // Before initView the container is null, so a call made then is ignored. Ad-free users
        // never see the slot filled.
        if (nativeAdContainer == null || adView == null || ProStatus.isAdFree(activity)) {
            return;
        }
        // A view can have only one parent. The same ad view may still sit in another tab's
        // container, so it is detached first, otherwise addView would throw.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        // The slot holds one ad at a time.
        nativeAdContainer.removeAllViews();
        nativeAdContainer.addView(adView);
        nativeAdContainer.setVisibility(View.VISIBLE);
        nativeAdContainer.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.ads_enter_right));
    }

    public void hideNativeAd() {
        if (nativeAdContainer != null) {
            nativeAdContainer.removeAllViews();
            // INVISIBLE rather than GONE keeps the slot's space, so the layout does not jump when
            // an ad comes or goes.
            nativeAdContainer.setVisibility(View.INVISIBLE);
        }
    }
}
