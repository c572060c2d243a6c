package com.ixbenex.ads.entity;

/**
 * Layout and view ids a native ad is rendered into. 0 means the template has no such view.
 */
public class AdViewBinder {
    public int layoutId;
    public int mainImageId;
    public int iconImageId;
    public int titleId;
    public int bodyId;
    public int callToActionId;
    public int adChoiceId;

    public AdViewBinder(int layoutId, int mainImageId, int iconImageId, int titleId, int bodyId,
                        int callToActionId, int adChoiceId) {
        this.layoutId = layoutId;
        this.mainImageId = mainImageId;
        this.iconImageId = iconImageId;
        this.titleId = titleId;
        this.bodyId = bodyId;
        this.callToActionId = callToActionId;
        this.adChoiceId = adChoiceId;
    }
}
