/*
 * Caps only the size of the width spec at maxWidthPx and keeps its mode. With a cap of 800, a
 * parent offering 1200 px measures the children against 800 px, and smaller offers pass unchanged.
 */
package nl.brivilio.autoapp;

import android.content.Context;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;

/**
 * A LinearLayout that is measured no wider than its maximum width.
 */
public class MaxWidthLinearLayout extends LinearLayout {

	private final int maxWidthPx;

	public MaxWidthLinearLayout(Context context, int maxWidthPx) {
		super(context);
		this.maxWidthPx = maxWidthPx;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getSize(widthMeasureSpec) > maxWidthPx) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidthPx, MeasureSpec.getMode(widthMeasureSpec));
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
