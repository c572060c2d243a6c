package screen.recorder.sdk.base;

import android.os.Bundle;
import android.view.View;

import com.meicam.sdk.NvsStreamingContext;

/**
 * Base of the video editor screens: a fixed build order on create - onPreLoad, the layout from
 * getLayoutId, initViews, setupTitleBar, the data hooks (initData, loadSettings, loadData),
 * bindListeners, onPostLoad. Screens handle their clicks in onClick.
 */
public abstract class BaseActivity extends screen.recorder.modules.BaseActivity implements View.OnClickListener {

    protected NvsStreamingContext streamingContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        streamingContext = NvsStreamingContext.getInstance();
        onPreLoad();
        setContentView(getLayoutId());
        initViews();
        setupTitleBar();
        initData();
        loadSettings();
        loadData();
        bindListeners();
        onPostLoad();
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected void onPreLoad() {
    }

    protected void setupTitleBar() {
    }

    protected void initData() {
    }

    public void loadSettings() {
    }

    protected void loadData() {
    }

    protected void bindListeners() {
    }

    protected void onPostLoad() {
    }

    @Override
    public abstract void onClick(View v);
}
