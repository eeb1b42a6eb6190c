/*
 * An ImageView with no added behaviour; the one-argument constructor passes a null attribute set
 * to the superclass.
 */
package com.open.ad.cloooud.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CScaleImageView extends ImageView {
    public CScaleImageView(Context context) {
        super(context, null);
    }

    public CScaleImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
