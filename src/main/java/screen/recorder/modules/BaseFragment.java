package screen.recorder.modules;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's pages: inflates {@link #getLayoutId()} and hands the view to the init hooks.
 * A page also carries its tab title and tab icon (type).
 */
public abstract class BaseFragment extends Fragment {

    /** The host activity while attached. */
    protected Activity activity;
    /** Same object as {@link #activity}. */
    protected Activity hostActivity;

    private CharSequence title;
    private int type;

    protected abstract int getLayoutId();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
            hostActivity = activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        hostActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        initView(view, savedInstanceState);
        initViews(view, savedInstanceState);
        onInitView(view, savedInstanceState);
        return view;
    }

    protected void initView(View view, Bundle savedInstanceState) {
    }

    protected void initViews(View view, Bundle savedInstanceState) {
    }

    protected void onInitView(View view, Bundle savedInstanceState) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFragmentTitle(String title) {
        setTitle(title);
    }

    public CharSequence getTitle() {
        return title;
    }

    /** Tab icon drawable id. */
    public void setType(int type) {
        this.type = type;
    }

    public void setPosition(int type) {
        setType(type);
    }

    public void setTitleId(int type) {
        setType(type);
    }

    public int getType() {
        return type;
    }
}
