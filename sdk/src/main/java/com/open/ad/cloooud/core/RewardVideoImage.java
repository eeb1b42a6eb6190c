/*
 * Adds no behavior to ImageView; only the Context constructor exists.
 */
package com.open.ad.cloooud.core;

import android.content.Context;
import android.widget.ImageView;

/**
 * 激励视频结束页的封面图。
 */
public class RewardVideoImage extends ImageView {

    public RewardVideoImage(Context context) {
        super(context);
    }
}
