package screen.recorder.sdk.edit.music;

/** The device's music, scanned from MediaStore. */
public class LocalMusicFragment extends MusicListFragment {
    @Override
    boolean isLocal() {
        return true;
    }
}
