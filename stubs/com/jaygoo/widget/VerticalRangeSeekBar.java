package com.jaygoo.widget;

import android.content.Context;
import android.util.AttributeSet;

/** Small working replacement for the vertical range seek bar: the vertical {@link RangeSeekBar}. */
public class VerticalRangeSeekBar extends RangeSeekBar {

    public VerticalRangeSeekBar(Context context) {
        super(context);
    }

    public VerticalRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
