package com.dorlarex.db.model;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlarex.control.R;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class PhotoAdapter extends CommonAdapter<File>
{

	private boolean single = true;

	public PhotoAdapter(Context context, List<File> mDatas, int itemLayoutId,
			boolean singleCheck)
	{
		super(context, mDatas, itemLayoutId);
		single = singleCheck;
		mSelectedImage = new LinkedList<String>();
	}

	/**
	 * 图片选择接口
	 * 
	 */
	public interface OnImageSelected
	{
		void takePicture();
		void ImageSelected();
	}

	@Override
	public void convert(final ViewHolder helper, final File item)
	{
		// 设置no_pic

		final ImageView mImageView = helper.getView(R.id.id_item_image);
		final ImageView mSelect = helper.getView(R.id.id_item_select);
		final TextView mText = helper.getView(R.id.id_item_text);

		if(item.getPath().equals("")){
			mImageView.setPadding(65, 65, 65, 65);
			mImageView.setImageResource(R.drawable.asy);
			if (mSelect != null)
				mSelect.setVisibility(View.GONE);

			// 设置ImageView的点击事件
			mImageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mImageSelected.takePicture();
				}
			});
			
			
		}else{
		mImageView.setPadding(0, 0, 0, 0);
		helper.setImageResource(R.id.id_item_image, R.drawable.pictures_no);
		
		if (!single)
		{
			helper.setImageResource(R.id.id_item_select, R.drawable.picture_unselected);
		}
		
		helper.setImageByUrl(R.id.id_item_image, item.getAbsolutePath());
		
		if(mSelect!=null)
			mText.setVisibility(View.GONE);
		// 多选模式
		if (mSelect != null && single)
		{
			mSelect.setVisibility(View.GONE);
		} else if (mSelect != null)
		{
			mSelect.setVisibility(View.VISIBLE);
		}

		// 设置ImageView的点击事件
		mImageView.setColorFilter(null);
		mImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// 已经选择过该图片
				if (mSelectedImage.contains(item.getAbsolutePath()))
				{
					mSelectedImage.remove(item.getAbsolutePath());
					mSelect.setImageResource(R.drawable.picture_unselected);
					mImageView.setColorFilter(null);
				} else
				// 未选择该图片
				{
					mSelectedImage.add(item.getAbsolutePath());
					mSelect.setImageResource(R.drawable.pictures_selected);
					mImageView.setColorFilter(Color.parseColor("#77000000"));
				}
				mImageSelected.ImageSelected();
			}
		});

		// 设置选中状态
		if (!single)
		{
			if (mSelectedImage.contains(item.getAbsolutePath()))
			{
				mSelect.setImageResource(R.drawable.pictures_selected);
				mImageView.setColorFilter(Color.parseColor("#77000000"));

			}
		}
	}
	}
}
