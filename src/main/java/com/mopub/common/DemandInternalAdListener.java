/*
 * Forwards ad lifecycle events to a DemandAdListener and turns the remembered class name into a
 * demand name through DemandSourceParser.getDemandName. Only onAdLoad sets that class name, so
 * loaded and failed events are dropped until it has run once; without a listener every event is
 * dropped.
 */
package com.mopub.common;

/**
 * 包装过的广告监听器<br />
 * 转换参数之后回调给DemandAdListener
  */
public class DemandInternalAdListener {
    private DemandAdListener mDemandAdListener;

    /**
     * Class passed to the most recent onAdLoad; later events report against it.
     */
    private String mCurrentDemandClassName;

    public DemandAdListener getDemandAdListener() {
        return mDemandAdListener;
    }

    /**
     * 通知广告加载失败
     */
    public void onAdFailed(int errorCode) {
        if (mDemandAdListener != null && mCurrentDemandClassName != null) {
            mDemandAdListener.onAdFailed(DemandSourceParser.getDemandName(mCurrentDemandClassName),errorCode);
        }
    }

    /**
     * 记录广告进入load阶段
     */
    public void onAdLoad(String className) {
        mCurrentDemandClassName = className;
        if (mDemandAdListener != null) {
            mDemandAdListener.onAdLoad(DemandSourceParser.getDemandName(mCurrentDemandClassName));
        }
    }

    /**
     * 通知广告加载成功
     */
    public void onAdLoaded() {
        if (mDemandAdListener != null && mCurrentDemandClassName != null) {
            mDemandAdListener.onAdLoaded(DemandSourceParser.getDemandName(mCurrentDemandClassName));
        }
    }

    public void setDemandAdListener(DemandAdListener demandAdListener) {
        mDemandAdListener = demandAdListener;
    }
}
