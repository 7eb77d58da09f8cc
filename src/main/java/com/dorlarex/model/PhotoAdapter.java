/*
 * Binds image Files into grid cells for picking. A File with an empty path becomes the
 * take-picture cell, whose click calls mImageSelected.takePicture. Any other File is loaded by
 * absolute path through setImageByUrl, and a click on it toggles that path in the inherited
 * mSelectedImage list, tints or clears the cell, and notifies mImageSelected.ImageSelected.
 * Convert resets each reused view and then restores its mark from the list, so the list is the
 * only store of what is selected.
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

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class PhotoAdapter extends CommonAdapter<File> {
	/**
	 * This adapter's own mode, as its constructor was given it.
	 */
	private boolean single = true;

	public PhotoAdapter(Context context, List<File> mDatas, int itemLayoutId,
			boolean singleCheck) {
		super(context, mDatas, itemLayoutId);
		single = singleCheck;
		// Each adapter starts with no paths selected.
		mSelectedImage = new LinkedList<String>();
	}

	@Override
	public void convert(final ViewHolder helper, final File item) {
		final ImageView mImageView = helper.getView(R.id.id_item_image);
		final ImageView mSelect = helper.getView(R.id.id_item_select);
		final TextView mText = helper.getView(R.id.id_item_text);

		// A File built from an empty string, such as new File(""), marks the take-picture slot.
		if (item.getPath().equals("")) {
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
			// The placeholder shows while setImageByUrl loads the file.
			helper.setImageResource(R.id.id_item_image,
					R.drawable.pictures_no);
			if (!single)
				helper.setImageResource(R.id.id_item_select,
					R.drawable.picture_unselected);
			helper.setImageByUrl(R.id.id_item_image, item.getAbsolutePath());
			if (mSelect != null)
				mText.setVisibility(View.GONE);
			if (mSelect != null && single)
				mSelect.setVisibility(View.GONE);
			else if (mSelect != null)
				mSelect.setVisibility(View.VISIBLE);
			// A reused view may still carry another row's tint, so it is cleared here.
			mImageView.setColorFilter(null);
			mImageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 已经选择过该图片
					if (mSelectedImage.contains(item.getAbsolutePath())) {
						mSelectedImage.remove(item.getAbsolutePath());
						mSelect.setImageResource(R.drawable.picture_unselected);
						mImageView.setColorFilter(null);
					} else {
						// In single mode the path is still added, though the check mark stays
						// hidden.
						mSelectedImage.add(item.getAbsolutePath());
						mSelect.setImageResource(R.drawable.pictures_selected);
						mImageView.setColorFilter(Color
								.parseColor("#77000000"));
					}

					mImageSelected.ImageSelected();
				}
			});

			// The selected mark and tint are restored only in multi-select mode.
			if (!single)
				if (mSelectedImage.contains(item.getAbsolutePath())) {
				mSelect.setImageResource(R.drawable.pictures_selected);
				mImageView.setColorFilter(Color.parseColor("#77000000"));
			}

		}

	}
}
