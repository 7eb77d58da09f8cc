/*
 * Binds database photo rows, which are HashMaps holding cp_id and cp_pic, into grid cells. A row
 * whose cp_id prints as "0" becomes the take-picture cell, and its click calls
 * mImageSelected.takePicture. Other rows show their decoded blob. A click on one toggles the key
 * "db:"+cp_id in the inherited mSelectedImage list, tints or clears the cell, and calls
 * mImageSelected.ImageSelected. Because selection lives in that list and not in the views, every
 * convert resets a reused view and then restores its mark from the list.
 */
package com.dorlarex.model;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlarex.control.R;
import com.dorlarex.db.model.CommonAdapter;
import com.dorlarex.db.model.ViewHolder;
import com.dorlarex.util.BitmapUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DbPhotoAdapter extends CommonAdapter<HashMap> {
	/**
	 * This adapter's own mode, as its constructor was given it.
	 */
	private boolean single = true;

	public DbPhotoAdapter(Context context, List<HashMap> mDatas,
			int itemLayoutId, boolean singleCheck) {
		super(context, mDatas, itemLayoutId);
		single = singleCheck;
		// Each adapter starts with an empty selection.
		mSelectedImage = new LinkedList<String>();
	}

	@Override
	public void convert(final ViewHolder helper, final HashMap item) {
		final ImageView mImageView = helper.getView(R.id.id_item_image);
		final ImageView mSelect = helper.getView(R.id.id_item_select);
		final TextView mText = helper.getView(R.id.id_item_text);
		// An Integer 0 and the String "0" both match, since the value is compared through
		// toString.
		if (item.get("cp_id").toString().equals("0")){
			// 为拍照添加样式
			mImageView.setPadding(65, 65, 65, 65);
			mImageView.setImageResource(R.drawable.asy);
			if (mSelect != null)
				mSelect.setVisibility(View.GONE);
			mImageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mImageSelected.takePicture();
				}
			});
		} else {
			// 为图片样式
			mImageView.setPadding(0, 0, 0, 0);
			// The placeholder shows until the blob is decoded into a bitmap.
			helper.setImageResource(R.id.id_item_image,
					R.drawable.pictures_no);
			if (!single)
				helper.setImageResource(R.id.id_item_select,
					R.drawable.picture_unselected);
			helper.setImageBitmap(R.id.id_item_image, BitmapUtil.getPicFromBytes((byte[])item.get("cp_pic"), null));
			if (mSelect != null)
				mText.setVisibility(View.GONE);
			if (mSelect != null && single)
				mSelect.setVisibility(View.GONE);
			else if (mSelect != null)
				mSelect.setVisibility(View.VISIBLE);
			// The tint is cleared because a reused view may still carry the tint from another row.
			mImageView.setColorFilter(null);
			mImageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// With no listener set, clicks change nothing.
					if (mImageSelected!=null)
					{
					// 已经选择过该图片
					if (mSelectedImage.contains("db:" + item.get("cp_id"))) {
						mSelectedImage.remove("db:" + item.get("cp_id"));
						mSelect.setImageResource(R.drawable.picture_unselected);
						mImageView.setColorFilter(null);
					} else {
						// The toggle also runs in single mode, where the check mark is hidden but
						// the key list still changes.
						mSelectedImage.add("db:" + item.get("cp_id"));
						mSelect.setImageResource(R.drawable.pictures_selected);
						mImageView.setColorFilter(Color
								.parseColor("#77000000"));
					}

					mImageSelected.ImageSelected();
					}
				}
			});

			// Only multi-select cells show a restored selection mark.
			if (!single)
				if (mSelectedImage.contains("db:" + item.get("cp_id"))) {
				mSelect.setImageResource(R.drawable.pictures_selected);
				mImageView.setColorFilter(Color.parseColor("#77000000"));
			}
		}

	}
}
