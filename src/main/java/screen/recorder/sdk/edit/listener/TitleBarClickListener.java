package screen.recorder.sdk.edit.listener;

/** Clicks on CustomTitleBar: its back item, its title and its right item. */
public interface TitleBarClickListener {
    default void onBackClick() {
    }

    default void onCenterClick() {
    }

    default void onRightClick() {
    }
}
