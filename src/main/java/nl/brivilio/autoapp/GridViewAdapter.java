/*
 * Backs a grid with a list of image paths. Each cell is an ImageView with a fixed size of 132 × 99
 * dp, reused when the grid passes one back. Its image is requested from the shared ImageLoader on
 * every getView.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The photo grid of the Media tab: one image per path, loaded through the ImageLoader.
 */
public class GridViewAdapter extends BaseAdapter {

	private final Activity activity;
	private ArrayList<String> imagePathList = new ArrayList<String>();

	public GridViewAdapter(Activity activity) {
		this.activity = activity;
	}

	public void setImagePathList(ArrayList<String> imagePathList) {
		// The list is kept by reference, not copied, and the grid is told to redraw.
		this.imagePathList = imagePathList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return imagePathList.size();
	}

	@Override
	public Object getItem(int position) {
		return imagePathList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell keeps its old bitmap until the loader's result for the new path replaces
		// it.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(activity);
			imageView.setLayoutParams(new AbsListView.LayoutParams(ObjectContainer.dpiToPx(132), ObjectContainer.dpiToPx(99)));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		ObjectContainer.getImageLoader(activity).DisplayImage(imagePathList.get(position), imageView);
		return imageView;
	}
}
