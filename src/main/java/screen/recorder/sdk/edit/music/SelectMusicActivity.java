/*
 * Lets the user pick a music track from two ViewPager tabs (local music at index 0, my music at
 * index 1), preview it, trim it and return it to the caller as the "select_music" result extra.
 * initData reads the caller's "select_music_from" code, which sets the tab layout and the trim
 * rules, then fills both lists: one through a MusicLoader callback, the other from a worker
 * thread. A chosen track is passed to selectMusic, which starts playback through the shared
 * MusicPlayer singleton and sets up CutMusicView. The drag callbacks write trim points, in
 * microseconds, into the selected MusicInfo. The title-bar back, the system back and both result
 * buttons release the player and finish through ActivityNavigator.
 */
package screen.recorder.sdk.edit.music;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import screen.recorder.common.util.EventLogger;
import screen.recorder.common.util.ProStatus;
import screen.recorder.sdk.base.BaseActivity;
import screen.recorder.sdk.edit.listener.TitleBarClickListener;
import screen.recorder.sdk.edit.view.CustomTitleBar;
import screen.recorder.sdk.utils.ActivityNavigator;
import screen.recorder.sdk.utils.TimeFormatter;
import screen.recorder.sdk.utils.dataInfo.MusicInfo;

/**
 * 选择音乐界面
 * 可从视频编辑和我的制作进入选取音乐<br>
 * 从视频编辑进入时，音乐最多截取15秒
 */

public class SelectMusicActivity extends BaseActivity {

    private RelativeLayout tabLayout;                     //tab布局（我的音乐和本地音乐）
    private TextView myMusicText;
    private TextView localMusicText;
    private View mySelectView;
    private View localSelectView;
    private CustomViewPager viewPager;
    private List<Fragment> fragments;                     //fragment集合
    private MyMusicFragment myMusicFragment;
    private LocalMusicFragment localMusicFragment;
    private String[] pageTitles;                          // fragment title
    private CustomTitleBar titleBar;

    /**
     * Mirrors the selected tab; false matches page 0 (local music), which setupViewPager selects
     * first. The tab click handlers check it so they act only when the tab really changes.
     */
    private boolean isMyMusicTab = false;
    private MusicLoader musicLoader;                      //查询加载音乐工具类
    /**
     * Null when nothing is chosen or "no music" was pressed; returnSelectedMusic sends it as the
     * result as it stands, null included.
     */
    private MusicInfo selectedMusic;                      //已选音乐

    /**
     * Caller code read in initData, kept at 5002 when the intent has no extra. Per the code's own
     * comment, 5001 means entry from video editing, which fixes the trim window at maxDuration;
     * 5003 locks the pager.
     */
    private int fromSource = 5002;

    private RelativeLayout selectedLayout;                //已选择音乐布局
    private RelativeLayout cutLayout;                     //截取音乐布局
    private TextView musicNameText;                       //音乐名称
    private TextView timeText;                            //时间
    private CutMusicView cutMusicView;
    private Button useButton;                             //使用音乐按钮
    private Button noMusicButton;                         //不选音乐按钮
    private MoPubView adView;                             //广告布局

    /**
     * In microseconds, the same unit CutMusicView reports, so 15 * 1000000 is 15 seconds.
     */
    private int maxDuration = 15 * 1000000;               //导出视频最大截取时长（15秒）

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_music;
    }

    @Override
    protected void initViews() {
        tabLayout = (RelativeLayout) findViewById(R.id.tab_layout);
        titleBar = (CustomTitleBar) findViewById(R.id.title_bar);

        myMusicText = (TextView) findViewById(R.id.my_music_text);
        localMusicText = (TextView) findViewById(R.id.local_music_text);
        mySelectView = findViewById(R.id.my_music_select_view);
        localSelectView = findViewById(R.id.local_music_select_view);

        viewPager = (CustomViewPager) findViewById(R.id.viewpager);

        selectedLayout = (RelativeLayout) findViewById(R.id.have_select_layout);
        musicNameText = (TextView) findViewById(R.id.select_music_name);
        timeText = (TextView) findViewById(R.id.select_music_time);
        cutMusicView = (CutMusicView) findViewById(R.id.select_music_cut_view);
        useButton = (Button) findViewById(R.id.select_music_use_btn);
        noMusicButton = (Button) findViewById(R.id.no_music_btn);
        noMusicButton.getPaint().setFakeBoldText(true);
        cutLayout = (RelativeLayout) findViewById(R.id.select_music_cut_layout);
        adView = (MoPubView) findViewById(R.id.adview);
        // The pager and its fragments are built here, so initData, which changes the current page
        // and hands lists to the fragments, relies on initViews having run first.
        setupViewPager();
        setupAd();
    }

    @Override
    protected void setupTitleBar() {
        titleBar.setTextCenter(R.string.select_music);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                //From where to select music
                fromSource = bundle.getInt("select_music_from", 5002);
            }
        }

        pageTitles = getResources().getStringArray(R.array.music_fragment_title);
        musicLoader = new MusicLoader(this);
        // For this source the pager is moved to page 1, and swiping, the tab bar and the "no
        // music" button are all disabled, so only that list can be used.
        if (fromSource  == 5003) {
            viewPager.setCurrentItem(1);
            tabLayout.setVisibility(View.GONE);
            noMusicButton.setVisibility(View.GONE);
            titleBar.setBackImageVisible(View.VISIBLE);
            viewPager.setScanScroll(false);

        }
        // The callback only fills myMusicFragment when it is non-null. A result that arrives with
        // no fragment present is dropped.
        musicLoader.loadMusic(1, new MusicLoader.OnLoadListener() {
            @Override
            public void onLoaded(final List<MusicInfo> musics) {
                //在已经加载起来的MyMusicFragment中进行适配
                if (myMusicFragment != null) {
                    myMusicFragment.setMusicList(musics);
                }
            }
        });
        // Scanning local storage is kept off the UI thread. The result is posted back with
        // runOnUiThread because the fragment updates its views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<MusicInfo> localMusics = musicLoader.scanLocalMusic(SelectMusicActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (localMusicFragment != null) {
                            localMusicFragment.setMusicList(localMusics);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void bindListeners() {
        localMusicText.setOnClickListener(new View.OnClickListener() {// 设置点击事件
            @Override
            public void onClick(View v) {
                localMusicText.setTextColor(ContextCompat.getColor(SelectMusicActivity.this, R.color.ms_blue));     //设置字体颜色
                myMusicText.setTextColor(ContextCompat.getColor(SelectMusicActivity.this, R.color.white));
                // setCurrentItem fires onPageSelected, which calls performClick on this same tab.
                // Because isMyMusicTab has already been flipped, the second pass only recolours
                // the text and does not loop.
                if (isMyMusicTab) {
                    isMyMusicTab = false;
                    slideToLocal();                                         //底部游标滑动
                    viewPager.setCurrentItem(0);                            //设置内容界面
                }
            }
        });
        myMusicText.setOnClickListener(new View.OnClickListener() {// 设置点击事件
            @Override
            public void onClick(View v) {
                myMusicText.setTextColor(ContextCompat.getColor(SelectMusicActivity.this, R.color.ms_blue));
                localMusicText.setTextColor(ContextCompat.getColor(SelectMusicActivity.this, R.color.white));
                if (!isMyMusicTab) {
                    isMyMusicTab = true;
                    slideToMine();
                    viewPager.setCurrentItem(1);
                }
            }
        });
        useButton.setOnClickListener(new View.OnClickListener() { // 使用音乐
            @Override
            public void onClick(View v) {
                EventLogger.logEvent(SelectMusicActivity.this.getApplicationContext(), "click_music_use");
                returnSelectedMusic();
            }
        });
        cutMusicView.setOnSeekBarChangedListener(new CutMusicView.OnSeekBarChangedListener() {
            @Override
            public void onRangeDragging(long lMin, long lMax) {
            }

            // Any handle move stores the new range as the track's trim in and out. Only an
            // in-point move also seeks a playing track to the new start and moves the play
            // indicator there, so the preview starts from the new in-point.
            @Override
            public void onRangeChanged(boolean isMin, long lMin, long lMax) {
                if (selectedMusic != null) {
                    //lmin lmax为us
                    selectedMusic.setTrimIn(lMin);                          //设置该音频起始时间us
                    selectedMusic.setTrimOut(lMax);                         //设置该音频结束时间us
                }
                if (isMin) {
                    if (selectedMusic != null && selectedMusic.isPlay()) {
                        MusicPlayer.getInstance(SelectMusicActivity.this).seekTo(lMin); //影响播放进度
                    }
                    cutMusicView.setIndicator(lMin);
                }
            }

            // Refreshes the label as "in/out" while the left handle moves, pairing the new
            // in-point with the stored trim-out.
            @Override
            public void onInPointChanged(long lMin) {
                if (selectedMusic != null) {
                    timeText.setText(TimeFormatter.formatTime(lMin) + "/" + TimeFormatter.formatTime(selectedMusic.getTrimOut()));
                }
            }

            @Override
            public void onOutPointChanged(long lMax) {
                if (selectedMusic != null) {
                    timeText.setText(TimeFormatter.formatTime(selectedMusic.getTrimIn()) + "/" + TimeFormatter.formatTime(lMax));
                }
            }
        });
        MusicPlayer.getInstance(this).setPlayerListener(new MusicPlayer.PlayerListener() {
            @Override
            public void onPlayStart() {
            }

            // curPos is passed straight to the indicator and formatter, so it is in the same unit
            // as the trim points. The label shows "position/trim-out".
            @Override
            public void onPlayProgress(int curPos) {
                cutMusicView.setIndicator(curPos);
                timeText.setText(TimeFormatter.formatTime(curPos) + "/" + TimeFormatter.formatTime(selectedMusic.getTrimOut()));
            }

            @Override
            public void onPlayStop() {
            }
        });
        noMusicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent(SelectMusicActivity.this.getApplicationContext(), "click_no_music");
                // Clearing the choice makes returnSelectedMusic skip trimming and put a null
                // "select_music" extra in the result.
                selectedMusic = null;
                returnSelectedMusic();
            }
        });
        titleBar.setOnTitleBarClickListener(new TitleBarClickListener() {
            @Override
            public void onBackClick() {
                ActivityNavigator.getInstance().finishCurrentActivity();
                MusicPlayer.getInstance(getApplicationContext()).release();
            }

            @Override
            public void onRightClick() {
            }

            @Override
            public void onCenterClick() {
            }
        });
    }

    /**
     * Tapping the track that is already playing stops it and hides the trim panel, so a second tap
     * works as a toggle. Otherwise the tapped track becomes the choice, is reset to its full
     * length, plays from the start, and the trim view is set up 100 ms later. Selection is cleared
     * only in the fragment named by isFromLocal.
     */
    public void selectMusic(MusicInfo musicInfo, boolean isFromLocal) {
        if (musicInfo == null) {
            return;
        }
        if (isFromLocal) {
            localMusicFragment.clearSelection();
        } else {
            myMusicFragment.clearSelection();
        }
        this.selectedMusic = musicInfo;
        if (this.selectedMusic.isPlay()) {
            /**如果是已播放状态设置已选择音乐布局不可见**/
            selectedLayout.setVisibility(View.GONE);
            MusicPlayer.getInstance(this).stop();
        } else {
            //音频布局可见
            selectedLayout.setVisibility(View.VISIBLE);
            /**延迟刷新页面**/
            cutLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    musicNameText.setText(selectedMusic.getTitle());
                    String time = TimeFormatter.formatTime(selectedMusic.getDuration());
                    // 5001: 从视频编辑进入
                    if(fromSource  != 5001) {
                        timeText.setText(selectedMusic.getArtist());                 //显示歌手
                        //显示右侧拖动滑块，设置滑块最小间距为1秒
                        cutMusicView.setRightHandleVisiable(true);
                        cutMusicView.setMinDuration(1 * 1000000);
                    } else {
                        timeText.setText("00:00/" + time);                  //用户剪辑音乐时间条
                        cutMusicView.setRightHandleVisiable(false);
                        cutMusicView.setMinDuration(maxDuration);
                    }
                    /**初始化剪辑布局**/
                    cutMusicView.setCutLayoutWidth(cutLayout.getWidth());
                    //设置中间不可拖动，只能拖动两边
                    cutMusicView.setCanTouchCenterMove(false);
                    //设置剪辑音频的总时长
                    cutMusicView.setMaxDuration(selectedMusic.getDuration());
                    //设置滑块位置并刷新
                    cutMusicView.setInPoint(0);
                    cutMusicView.setOutPoint(selectedMusic.getDuration());
                    cutMusicView.refresh();
                }
            }, 100);
            // Trim points are set now, before the delayed setup runs, so that playback and an
            // early press of "use" see the full range.
            selectedMusic.setTrimIn(0L);
            selectedMusic.setTrimOut(selectedMusic.getDuration());
            //播放所选音乐
            MusicPlayer.getInstance(this).play(selectedMusic, true);
            MusicPlayer.getInstance(this).start();
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Both slide methods animate localSelectView between the two indicator positions. setFillAfter
     * keeps it at the end position after the 300 ms animation.
     */
    private void slideToMine() {
        TranslateAnimation anim = new TranslateAnimation(localSelectView.getX(), mySelectView.getX(), localSelectView.getY(), mySelectView.getY());
        //设置动画执行的时间
        anim.setDuration(300);
        //将动画效果应用到指定控件上
        anim.setFillAfter(true);
        localSelectView.startAnimation(anim);
    }

    private void slideToLocal(){
        TranslateAnimation anim = new TranslateAnimation(mySelectView.getX(),localSelectView.getX(), mySelectView.getY(), localSelectView.getY());
        anim.setDuration(300);
        anim.setFillAfter(true);
        localSelectView.startAnimation(anim);
    }

    private void setupViewPager() {
        fragments = new ArrayList<>();
        myMusicFragment = new MyMusicFragment();
        localMusicFragment = new LocalMusicFragment();
        fragments.add(localMusicFragment);
        fragments.add(myMusicFragment);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Keeps the tab text and indicator in step when the page changes by swiping, by
                // reusing the tab click handlers.
                if (position == 0) {    //0 local music
                    localMusicText.performClick();
                } else if (position == 1) {    //1 my music
                    myMusicText.performClick();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return pageTitles[position];
            }
        };
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
    }

    /**
     * Only for the video-editing source, the trim-out is clamped to at most maxDuration after the
     * trim-in. Example: a 40 s track trimmed in at 30 s has 10 s left, which is at most 15 s, so
     * trim-out is 40 s. Trimmed in at 5 s it has 35 s left, so trim-out becomes 5 + 15 = 20 s.
     * Other sources keep whatever range the handles set.
     */
    private void returnSelectedMusic() {
        Intent intent = new Intent();
        if(selectedMusic != null && fromSource == 5001) {
            /**设置视频最大导出时长15秒**/
            if(selectedMusic.getDuration() - selectedMusic.getTrimIn() <= maxDuration) {
                selectedMusic.setTrimOut(selectedMusic.getDuration());
            } else {
                selectedMusic.setTrimOut(selectedMusic.getTrimIn() + maxDuration);
            }
        }
        intent.putExtra("select_music",selectedMusic);
        setResult(RESULT_OK, intent);       //返回码
        // setResult must come before this, because releaseMusicPlayer also finishes the activity.
        releaseMusicPlayer();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        releaseMusicPlayer();
    }

    /**
     * Releases the singleton player through the application context, then finishes the current
     * activity through ActivityNavigator.
     */
    private void releaseMusicPlayer() {
        MusicPlayer.getInstance(getApplicationContext()).release();
        ActivityNavigator.getInstance().finishCurrentActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // need release moPubView
        if (adView != null) {
            // The listener is cleared before destroy, and the field is nulled so the banner
            // callbacks, which check adView for null, do nothing afterwards.
            adView.setBannerAdListener(null);
            adView.destroy();
            adView = null;
        }
    }

    private void setupAd() {
        adView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
        // A banner is requested only for users who are not pro. The listener shows the view on
        // load and hides it on failure.
        if (!ProStatus.isProUser(this)) {
            adView.loadAd();
        }
        adView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView moPubView) {
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onBannerClicked(MoPubView moPubView) {

            }

            @Override
            public void onBannerExpanded(MoPubView moPubView) {
            }

            @Override
            public void onBannerCollapsed(MoPubView moPubView) {
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // stop music player
        MusicPlayer.getInstance(getApplicationContext()).stop();
    }
}
