/*
 * Holds, for one ad id, which native ad parts are clickable; all default to true.
 */
package com.ixbenex.ads.config;

public class NativeClickConfig {

    //广告id
    public String id;

    public boolean title_enable = true;
    public boolean description_enable = true;
    public boolean main_image_enable = true;
    public boolean icon_image_enable = true;
}
