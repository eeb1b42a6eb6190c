package com.open.ad.polyunion;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Banner settings the host app may change before it creates a banner.
 */
public class DensityUtils {
    /** Failed banner requests in a row after which NativeBannerAd gives up. */
    public static int nativeBannerErrorCounts = 5;
    /** Per slot id, the slot's {"width", "height"}; NativeBannerAd sizes the banner from it. */
    public static final Map<String, JSONObject> slotSizes = new ConcurrentHashMap<>();
}
