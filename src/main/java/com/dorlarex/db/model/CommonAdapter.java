package com.dorlarex.db.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.LinkedList;
import java.util.List;

/**
 * 通用适配器：每一项由 convert 绑定到 ViewHolder
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected List<T> mDatas;
	protected final int mItemLayoutId;
	// 选择和拍照的回调
	protected OnImageSelected mImageSelected;
	/**
	 * 已选图片的键（文件路径或 "db:"+cp_id）；静态，所以经原始类型 CommonAdapter 读取时仍是 List<String>，
	 * 每个图片适配器在构造时换上新的列表
	 */
	public static List<String> mSelectedImage = new LinkedList<String>();

	public CommonAdapter(Context context, List<T> mDatas, int itemLayoutId) {
		this.mContext = context;
		this.mDatas = mDatas;
		this.mItemLayoutId = itemLayoutId;
	}

	public void setOnImageSelected(OnImageSelected mImageSelected) {
		this.mImageSelected = mImageSelected;
	}

	@Override
	public int getCount() {
		// mDatas is the caller's list, not a copy. Changes show after notifyDataSetChanged.
		return mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows keep their previous item's values, so convert must set every field it
		// shows.
		final ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, mItemLayoutId);
		convert(viewHolder, getItem(position));
		return viewHolder.getConvertView();
	}

	public abstract void convert(ViewHolder helper, T item);
}
