package screen.recorder.sdk.edit.music;

/** The app's own music (MusicLoader type 1). */
public class MyMusicFragment extends MusicListFragment {
    @Override
    boolean isLocal() {
        return false;
    }
}
