/*
 * Stand-in for the SnappingSeekBar library view, which Maven does not serve: a plain SeekBar
 * whose progress is the rating picked.
 */
package com.tobishiba.snappingseekbar.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SnappingSeekBar extends SeekBar {
	public SnappingSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
