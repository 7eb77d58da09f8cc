package com.dorlarex.db.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 列表项的视图缓存，随 convertView 复用
 */
public class ViewHolder {
	// 缩略图的最大边长（像素）
	private static final int THUMB_SIZE = 256;
	private final SparseArray<View> mViews;
	private View mConvertView;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		this.mViews = new SparseArray<View>();
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// The tag links the view to this holder, so get() can recover it from a recycled view.
		mConvertView.setTag(this);
	}

	/**
	 * 取得 convertView 上的 ViewHolder，没有则新建
	 */
	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		if (convertView == null) {
			return new ViewHolder(context, parent, layoutId);
		}
		// This assumes every recycled view was created here with the same layoutId.
		return (ViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return mConvertView;
	}

	/**
	 * 通过控件的 Id 获取控件，首次查找后缓存
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		return (T) view;
	}

	public ViewHolder setImageResource(int viewId, int drawableId) {
		ImageView view = getView(viewId);
		view.setImageResource(drawableId);
		return this;
	}

	public ViewHolder setImageBitmap(int viewId, Bitmap bm) {
		ImageView view = getView(viewId);
		view.setImageBitmap(bm);
		return this;
	}

	/**
	 * 把本地图片文件按缩略图大小读进 ImageView；读不出时保留原来的图
	 */
	public ViewHolder setImageByUrl(int viewId, String url) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The first pass reads only the dimensions. An unreadable file leaves outWidth at -1, so
		// sample stays 1 and the decode below returns null.
		BitmapFactory.decodeFile(url, options);
		int sample = 1;
		// The sample size doubles while both sides stay at least 256 after halving. For 4000×3000
		// it reaches 8, giving 500×375.
		while (options.outWidth / (sample * 2) >= THUMB_SIZE
				&& options.outHeight / (sample * 2) >= THUMB_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bm = BitmapFactory.decodeFile(url, options);
		if (bm != null) {
			setImageBitmap(viewId, bm);
		}
		return this;
	}
}
