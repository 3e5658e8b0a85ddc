/*
 * Holds an array of drawable ids and gives one centred ImageView per id, reusing a convertView
 * when it is an ImageView.
 */
package com.smarthome;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * Images for the cover flow, one per drawable id, in the order given.
 */
public class ImageAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Empty until ids are set, so getCount is 0 before then.
	 */
	private Integer[] mImageIds = {};

	public ImageAdapter(Context context) {
		this.context = context;
	}

	/** Sets the drawable ids to show. */
	public void getImgSource(Integer[] imageIds) {
		// The array itself is kept, and the notify makes the list redraw with the new ids.
		mImageIds = imageIds;
		notifyDataSetChanged();
	}

	public int getCount() {
		return mImageIds.length;
	}

	public Object getItem(int position) {
		return mImageIds[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		imageView.setImageResource(mImageIds[position]);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Gallery layout params are used because the views are laid out inside a Gallery.
		imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,
				Gallery.LayoutParams.WRAP_CONTENT));
		return imageView;
	}
}
