package nl.brivilio.autoapp;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BackgroundImageView extends ImageView {

    public BackgroundImageView(Context context) {
        super(context);
    }

    public BackgroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackgroundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Scales the image matrix so that the drawable fits the given width.
     *
     * @param width The default background image width. So that the image can be scaled properly.
     */
    private void setMatrix(int width) {
        // Uniform scale anchored at the top-left corner. For example, width 720 over an intrinsic
        // width of 360 gives 2.0 on both axes.
        Matrix matrix = getImageMatrix();
        float scaleFactor;
        scaleFactor = ((float) width) / this.getDrawable().getIntrinsicWidth();
        matrix.setScale(scaleFactor, scaleFactor, 0, 0);
        this.setImageMatrix(matrix);
    }

    /**
     * Sets the resource to use. Also calls setMatrix() to scale the image to the given width.
     *
     * @param imageResource The resource to use.
     * @param width         The default background image width. So that the image can be scaled properly.
     */
    public void setImageResource(int imageResource, int width) {
        // Must run before setMatrix, because the scale is computed from the newly set drawable.
        super.setImageResource(imageResource);
        setMatrix(width);
    }


}
