package com.dorlarex.control;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorlarex.bean.ImageFloder;
import com.dorlarex.db.model.CommonAdapter;
import com.dorlarex.db.model.ViewHolder;

import java.util.List;

/**
 * 图片文件夹列表的弹出窗口（布局 list_dir），选中一项时回调 OnImageDirSelected
 */
public class ListImageDirPopupWindow extends PopupWindow {

	/**
	 * 文件夹选择接口
	 */
	public interface OnImageDirSelected {
		void selected(ImageFloder floder);
	}

	private final List<ImageFloder> mDatas;
	private OnImageDirSelected mImageDirSelected;

	public ListImageDirPopupWindow(int width, int height, List<ImageFloder> datas, View convertView) {
		// The window is focusable, so the list inside it receives touches and keys.
		super(convertView, width, height, true);
		this.mDatas = datas;
		// 点击窗口外部时关闭
		setBackgroundDrawable(new ColorDrawable(0));
		setOutsideTouchable(true);
		ListView mListDir = (ListView) convertView.findViewById(R.id.id_list_dir);
		mListDir.setAdapter(new CommonAdapter<ImageFloder>(convertView.getContext(), mDatas,
				R.layout.list_dir_item) {
			@Override
			public void convert(ViewHolder helper, ImageFloder item) {
				// The placeholder is set first because setImageByUrl keeps the old image when
				// decoding fails, which would otherwise leave a recycled row showing the previous
				// folder's picture.
				helper.setImageResource(R.id.id_dir_item_image, R.drawable.pictures_no);
				helper.setImageByUrl(R.id.id_dir_item_image, item.getFirstImagePath());
				TextView name = helper.getView(R.id.id_dir_item_name);
				name.setText(item.getName().equals("/") ? "所有图片" : item.getName());
				TextView count = helper.getView(R.id.id_dir_item_count);
				count.setText(item.getCount() + "张");
			}
		});
		mListDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks made before a listener is set are ignored.
				if (mImageDirSelected != null) {
					// position indexes the same list the adapter shows.
					mImageDirSelected.selected(mDatas.get(position));
				}
			}
		});
	}

	public void setOnImageDirSelected(OnImageDirSelected mImageDirSelected) {
		this.mImageDirSelected = mImageDirSelected;
	}
}
