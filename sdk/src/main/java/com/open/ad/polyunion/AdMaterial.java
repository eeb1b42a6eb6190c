/*
 * A plain holder of a loaded ad's price, image urls, title, desc, lurl, nurl and bidId, all public
 * and unchecked.
 */
package com.open.ad.polyunion;

/**
 * What onAdReady hands the host app about a loaded ad.
 */
public class AdMaterial {
    public int price;
    public String coverUrl;
    public String imageUrl;
    public String title;
    public String desc;
    public String lurl;
    public String nurl;
    public String bidId;
}
