package screen.recorder.sdk.edit.listener;

/**
 * Clicks on CustomTitleBar. The bar calls onBackClick, onCenterClick and onRightClick; the other names lead to them:
 * onBackClick falls back to onLeftClick and onCenterClick to onTitleClick.
 */
public interface TitleBarClickListener {
    default void onBackClick() {
        onLeftClick();
    }

    default void onLeftClick() {
    }

    default void onCenterClick() {
        onTitleClick();
    }

    default void onTitleClick() {
    }

    default void onRightClick() {
    }
}
