/*
 * Adds nothing to ViewPager; the two constructors let it be built in code or inflated from layout
 * XML.
 */
package nl.brivilio.autoapp;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the photo viewers, one page per image.
 */
public class ImageViewPager extends ViewPager {

	public ImageViewPager(Context context) {
		super(context);
	}

	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
