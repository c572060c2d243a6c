package screen.recorder.modules.event;

/**
 * 尝试显示图集大幅广告
 */

public class TryToShowPictureAds {
}
