/*
 * Shows a splash ad in a full-screen activity, optionally entered through a shared-element
 * transition from a view in the caller. onCreate inflates the layout, sets the enter transition's
 * length and places a SplashAdFragment in the content container. It then posts a task that hides
 * the system bars through flags on the ad container. Umeng analytics are paused and resumed with
 * the lifecycle, and the back key is ignored.
 */
package screen.recorder.modules.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.transition.ChangeBounds;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

import screen.recorder.R;
import screen.recorder.modules.BaseActivity;

public class AdSplashActivity extends BaseActivity {
  /**
   * The no-argument Handler binds to the looper of the thread that constructs the activity, so
   * posted tasks run on that same thread.
   */
  private final Handler handler = new Handler();
  private final Runnable onAdTimeoutTask = new Runnable() {

    @Override
    public void run() {
      onAdTimeout();
    }
  };
  /**
   * Relies on adContainer being assigned; onCreate looks it up before posting this task.
   * IMMERSIVE_STICKY lets the bars reappear briefly on a swipe and then hide again.
   */
  private final Runnable hideSystemUiTask = new Runnable() {
    @SuppressLint("InlinedApi")
    @Override
    public void run() {
      adContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
  };
  private View adContainer;

  /**
   * With a shared element, the scene transition animates that view under the name "ad_image", so
   * the target view must carry the same transition name. Without one, an empty Bundle is passed
   * and the activity opens with a plain launch.
   */
  public static void startWithSharedElement(Activity activity, View sharedElement) {
    Intent intent = new Intent(activity, AdSplashActivity.class);
    android.support.v4.app.ActivityOptionsCompat options = null;
    if (sharedElement != null) {
      options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
          android.support.v4.util.Pair.create(sharedElement, "ad_image"));
    }
    android.support.v4.app.ActivityCompat.startActivity(activity, intent,
        options != null ? options.toBundle() : new Bundle());
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ad_splash_layout);
    adContainer = findViewById(R.id.ad_splash_container);
    setupEnterTransition();
    showAdFragment();
    // Posting defers the flag change to a later message-loop pass instead of applying it inside
    // onCreate.
    handler.post(hideSystemUiTask);
  }

  @Override protected void onResume() {
    super.onResume();
    MobclickAgent.onResume(this);
  }

  @Override protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
  }

  @Override public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
    super.onPostCreate(savedInstanceState, persistentState);
  }

  /**
   * Expects the window to supply an enter transition, since the 500 ms duration is set on whatever
   * getEnterTransition returns.
   */
  private void setupEnterTransition() {
    android.transition.Transition transition = getWindow().getEnterTransition();
    transition.setDuration(500);
  }

  /**
   * ChangeBounds animates the shared view's size and position into its place in the fragment.
   * replace() swaps out any fragment already in the container, and commit() applies the change
   * asynchronously.
   */
  private void showAdFragment() {
    SplashAdFragment fragment = SplashAdFragment.newInstance();
    ChangeBounds changeBounds = new ChangeBounds();
    fragment.setSharedElementEnterTransition(changeBounds);
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.ad_fragment_content, fragment)
        .commit();
  }

  @Override public void onBackPressed() {
    // Back is ignored while the splash ad is shown.
  }

  private void onAdTimeout() {
  }
}
