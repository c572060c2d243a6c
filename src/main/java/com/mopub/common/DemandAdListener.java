package com.mopub.common;

/**
 * Load events of one demand source, named as DemandSourceParser.getDemandName gives them.
 */
public interface DemandAdListener {
    void onAdLoad(String demandName);

    void onAdLoaded(String demandName);

    void onAdFailed(String demandName, int errorCode);
}
