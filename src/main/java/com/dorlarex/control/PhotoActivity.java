/*
 * Shows a photo grid, lets the user pick images, and returns the picks to the calling activity
 * through setResult. onCreate reads the Intent extras and loads stored pictures through ClientDao.
 * Unless the "safe" extra is false, the grid shows those stored pictures, or opens ScanActivity at
 * once when there are none. With "safe" false, getImages scans MediaStore on a worker thread,
 * fills mImgs and mImageFloders, and then posts message 1 to mHandler. uploadImages watermarks,
 * stores or uploads the selected entries, builds the comma-joined ids, urls and ocrStr fields that
 * backpage returns, and finishes by posting message 2.
 */
package com.dorlarex.control;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlarex.bean.ImageFloder;
import com.dorlarex.db.model.ClientDao;
import com.dorlarex.db.model.CommonAdapter;
import com.dorlarex.db.model.OnImageSelected;
import com.dorlarex.handler.PhotoEventHandler;
import com.dorlarex.model.DbPhotoAdapter;
import com.dorlarex.model.PhotoAdapter;
import com.dorlarex.util.BaiduUtil;
import com.dorlarex.util.BitmapUtil;
import com.dorlarex.util.Config;
import com.dorlarex.util.GTime;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义的相册组件
 */
public class PhotoActivity extends Activity implements ListImageDirPopupWindow.OnImageDirSelected ,OnImageSelected
{
	/**
	 * Used as the log tag, and sent back under the key "TAG" in every result Intent this activity
	 * sets.
	 */
	private static final String TAG = "PhotoActivity";
    /**
     * Request code for the ScanActivity launch in takePicture; onActivityResult ignores any other
     * code.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    /**
     * Stays null until getImages or uploadImages shows a dialog, so init2show and backpage must
     * only run after one of those.
     */
    private ProgressDialog mProgressDialog;
	// 存储文件夹中的图片数量
    private   int mPicsSize;
    /**
     * mSafeMode defaults to true when the "safe" extra is absent and selects the stored-picture
     * grid over the storage scan; with mSingleSelect, a single pick starts uploadImages at once.
     */
    private boolean mSafeMode,mSingleSelect;
	/**
	 * Filled by the scan thread, newest first within each folder; data2View then puts an
	 * empty-path File at index 0 as the camera entry.
	 */
	private List<File> mImgs=new ArrayList<File>();
	/**
	 * Rows from dao.listPicture, each a map keyed by "cp_id"; rows added after a capture also
	 * carry "cp_pic".
	 */
	private List<HashMap> dbImgs=new ArrayList<HashMap>();
    private CommonAdapter mAdapter;
    // 临时的辅助类，用于防止同一个文件夹的多次扫描
    private HashSet<String> mDirPaths = new HashSet<String>();
    
    // 扫描拿到所有的图片文件夹
    private List<ImageFloder> mImageFloders = new ArrayList<ImageFloder>();

    private GridView mGirdView;
    private TextView mChooseDir;
    private TextView mImageCount;
    /**
     * Sum of matching files over all scanned folders; only getImages adds to it, so it stays 0 in
     * safe mode.
     */
    int totalCount = 0;

    /**
     * Screen height in pixels, used to size the folder popup.
     */
    private int mScreenHeight;

    private ListImageDirPopupWindow mListImageDirPopupWindow;

    private RelativeLayout mBottomLy;
    private Button mBack,mSubmit;
    /**
     * mWebWaterMark is a template whose {$time} and {$address} placeholders are filled per image
     * during upload.
     */
    private String mWebCallBack,mWebWaterMark;

    private String mOcr = ""; // 识别类型
    
    /**
     * ids, urls and ocrStr are rebuilt by uploadImages as comma-joined lists and read by backpage.
     */
    private String ids = "";//ID通配组
    private String urls = "";//地址通配组
    private String ocrStr = "";//文本通配符组
    private String uuid   = "";//单据号
    /**
     * "picc.picmenu" turns the submit button into a next step; an empty value makes captured
     * photos join the grid instead of the selection.
     */
    private String itype  = "";

    public void init2show(){
    	// Dismisses the dialog that getImages showed, so this fits only after a scan has started.
    	mProgressDialog.dismiss();
    	// 为View绑定数据
        data2View();
        // 初始化展示文件夹的popupWindw
        initListDirPopupWindw();
    }
    
	public void backpage(){
		// Returns the joined ids, urls and OCR text with the "success" callback name and uuid,
		// closing the upload dialog first.
		mProgressDialog.dismiss();
        Intent intent = new Intent();
		intent.putExtra("TAG",TAG);
		intent.putExtra("ids",ids);
		intent.putExtra("urls",urls);
		intent.putExtra("success",mWebCallBack);
		intent.putExtra("ocr",ocrStr);
		intent.putExtra("uuid",uuid);
		this.setResult(RESULT_OK, intent);
		finish();
    }
	
	public void next(){
		// 进入下一页面
		Intent intent = new Intent();
		intent.putExtra("TAG",TAG);
		intent.putExtra("uuid",uuid);
		this.setResult(RESULT_OK, intent);
		finish();
	}

    // 使用消息传递
    private Handler mHandler = new PhotoEventHandler(this);

    private void data2View(){

        // An empty scan only shows a toast, so no adapter is set and the grid stays empty.
        if (mImgs.size() < 1)
        {
            Toast.makeText(getApplicationContext(), "擦，一张图片没扫描到", Toast.LENGTH_SHORT).show();
        }else{
			// Because of this entry, grid position i holds scanned file i-1. Example: folders with
			// 3 and 5 files give 9 entries, while the label shows "8张".
			mImgs.add(0,new File(""));//加一个随意地址摄像头用  		
			mAdapter = new PhotoAdapter(getApplicationContext(), mImgs,
                    R.layout.grid_item,mSingleSelect);
            // 设置adapter的参数选择
			mAdapter.setOnImageSelected(this);
			mGirdView.setAdapter(mAdapter);
		    mImageCount.setText(totalCount + "张");
        }
    }

    private void initListDirPopupWindw(){
    	// Builds an "all images" entry with dir "/" and the total count, placed first in the
    	// folder list.
    	ImageFloder imageFloder = new ImageFloder();
    	imageFloder.setDir("/");
    	imageFloder.setCount(totalCount);
        // With no folders the popup is never built, so the bottom-bar click below returns early.
        if(mImageFloders.size()>0){
        	// The first folder was found through the cursor's first row, which is the newest
        	// image, so that image becomes the cover.
        	imageFloder.setFirstImagePath(mImageFloders.get(0).getFirstImagePath());
	        mImageFloders.add(0,imageFloder);
	        // The popup takes 70% of the screen height, for example 1344 pixels on a 1920-pixel
	        // screen.
	        mListImageDirPopupWindow = new ListImageDirPopupWindow(
	                LayoutParams.MATCH_PARENT, (int) (mScreenHeight * 0.7),
	            		mImageFloders, LayoutInflater.from(getApplicationContext())
	                    .inflate(R.layout.list_dir, null));
	
	        mListImageDirPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
	        {
	
	            @Override
	            public void onDismiss()
	            {
	                // 恢复背景亮度
	                WindowManager.LayoutParams lp = getWindow().getAttributes();
	                // Undoes the 0.3 dimming applied when the popup was opened.
	                lp.alpha = 1.0f;
	                getWindow().setAttributes(lp);
	            }
	        });
	        // 设置选择文件夹的回调
	        mListImageDirPopupWindow.setOnImageDirSelected(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // 使用自定义标题
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    // requestWindowFeature has to run before setContentView, and setFeatureInt after it, for
	    // the custom title layout to apply.
	    setContentView(R.layout.picture);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebtn);
    	// The DAO must exist before listPicture below and before any upload or record step.
    	dao = new ClientDao(this);
    	//获取OCR扫描标识
    	Intent intent=getIntent();
    	if(intent.hasExtra("ocr"))mOcr=intent.getStringExtra("ocr");
    	mSingleSelect = intent.getBooleanExtra("single",false);
    	mSafeMode=intent.getBooleanExtra("safe", true);
    	mWebCallBack = intent.getStringExtra("success");
    	// The ${isAdopt} placeholder is filled once here, while {$time} and {$address} are left
    	// for each image.
    	mWebWaterMark = intent.getStringExtra("watermark").replace("${isAdopt}",Config.waterStr);
        uuid = intent.getStringExtra("uuid");
        itype = intent.getStringExtra("type");
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        mScreenHeight = outMetrics.heightPixels;
        
        //获取本地图片列表
        dbImgs=dao.listPicture(uuid,false);
        
        // Runs after dbImgs is loaded, since initView hides the back button when that list is
        // empty, and before initEvent, which needs the views.
        initView();
        
        // With "safe" false the device storage is scanned; the grid appears only once the scan
        // thread reports back.
        if(!mSafeMode){
        	getImages(); 	
			initEvent();
        }else{
			if(mSafeMode){
				// Local mode gets a leading map with cp_id 0 ahead of the stored rows, so the DB
				// grid has an extra first entry.
				if(Config.localMode || dbImgs.size()>0){
					if(Config.localMode){
						HashMap map=new HashMap();
						map.put("cp_id", 0);
						dbImgs.add(0,map);
					}
					LoadImages();
					initEvent();
				}else{
					// With no stored pictures the camera opens at once; this adapter over the
					// empty mImgs still has to exist, because onActivityResult adds the captured
					// id to its selection.
					mAdapter = new PhotoAdapter(getApplicationContext(), mImgs,
		                    R.layout.grid_item,mSingleSelect);
					takePicture();
					initEvent();
				}
			}
        }
    }
    
    private void LoadImages(){
				// Shows the stored pictures; in "picc.picmenu" mode no selection callback is
				// registered, so taps do not reach ImageSelected.
				mAdapter = new DbPhotoAdapter(getApplicationContext(), dbImgs,
	                    R.layout.grid_item,mSingleSelect);
				if(!itype.equals("picc.picmenu")){
					mAdapter.setOnImageSelected(this);
				}
				mGirdView.setAdapter(mAdapter);
			    // totalCount is only raised by the storage scan, so in this path the label reads
			    // "0张".
			    mImageCount.setText(totalCount + "张");
    }
    
    private void getImages(){
        // Without mounted storage no dialog is shown and no message is posted, so the grid stays
        // empty.
        if (!Environment.getExternalStorageState().equals(
            Environment.MEDIA_MOUNTED))
        {
            Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
            return;
        }
        // 显示进度条
        mProgressDialog = ProgressDialog.show(this, null,"正在加载...");

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs off the main thread. The query keeps only JPEG and PNG rows, newest
                // modification first, so folders are met in order of their newest image.
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver = PhotoActivity.this
                    .getContentResolver();

                // 只查询jpeg和png的图片
                Cursor mCursor = mContentResolver.query(mImageUri, null,
                    MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=?",
                    new String[]
                        { "image/jpeg", "image/png" }, MediaStore.Images.Media.DATE_MODIFIED + " desc");
                String firstImage = null;

                while (mCursor.moveToNext())
                {
                    // 获取图片的路径
                    String path = mCursor.getString(mCursor
                        .getColumnIndex(MediaStore.Images.Media.DATA));

                    // 拿到第一张图片的路径
                    if (firstImage == null)
                        firstImage = path;
                    // 获取该图片的父路径名
                    File parentFile = new File(path).getParentFile();
                    
                    // A path with no parent, such as the root, is skipped.
                    if (parentFile == null)
                        continue;
                    String dirPath = parentFile.getAbsolutePath();
                    ImageFloder imageFloder = null;
                    // 利用一个HashSet防止多次扫描同一个文件夹（不加这个判断，图片多起来会受不了）
                    if (mDirPaths.contains(dirPath))
                    {
                        // Each folder is handled once, at its first and newest image, so later
                        // rows from the same folder add nothing.
                        continue;
                    } else
                    {
                        mDirPaths.add(dirPath);
                        // 初始化imageFloder
                        imageFloder = new ImageFloder();
                        imageFloder.setDir(dirPath);
                        imageFloder.setFirstImagePath(path);
                    }
                    
					// Lists the folder on disk rather than using the cursor, so mImgs gets every
					// .jpg, .png and .jpeg file by extension, including files the media index
					// lacks.
					File[] list = orderByDate(dirPath);
					mImgs.addAll(Arrays.asList(list));
					
                    String[] files = parentFile.list(new FilenameFilter()
                    {
                        @Override
                        public boolean accept(File dir, String filename)
                        {
                            if (filename.endsWith(".jpg")
                                || filename.endsWith(".png")
                                || filename.endsWith(".jpeg"))
                                return true;
                            return false;
                        }
                    });
                    // Uses the same extension filter as orderByDate, so the count normally equals
                    // the number of files just added; an unreadable folder counts 0.
                    int picSize = files == null?0:files.length;
                    // Written on the worker thread and read on the main thread once the scan
                    // message arrives.
                    totalCount += picSize;

                    imageFloder.setCount(picSize);
                    mImageFloders.add(imageFloder);
					
                    // Keeps the largest single-folder count seen.
                    if (picSize > mPicsSize)
                    {
                        mPicsSize = picSize;
                    }
                }
                // The cursor is closed before the completion message is posted.
                mCursor.close();
                // 释放内存
                mDirPaths = null;
                // 通知Handler扫描图片完成
                mHandler.sendEmptyMessage(1);
            }
        }).start();
    }
    private void initView(){
        mGirdView = (GridView) findViewById(R.id.id_gridView);
        mChooseDir = (TextView) findViewById(R.id.id_choose_dir);
        mImageCount = (TextView) findViewById(R.id.id_total_count);
        mBottomLy = (RelativeLayout) findViewById(R.id.id_bottom_ly);
        mBack = (Button) findViewById(R.id.btn_back);
        mSubmit = (Button) findViewById(R.id.btn_ok);
        
        if(mSafeMode){
        	// Safe mode has no folder browsing, so the bottom bar is hidden.
        	mBottomLy.setVisibility(View.GONE);
        	if(Config.localMode || dbImgs.size()<1)mBack.setVisibility(View.GONE);
        }
        if(!itype.equals("picc.picmenu")){
        	// Single-select picks upload at once and local mode picks have no submit step, so the
        	// button is hidden for both.
        	if(mSingleSelect||Config.localMode)
        		mSubmit.setVisibility(View.GONE);
        }else{
        	 mSubmit.setText("下一步");
        }
    }

    private void initEvent(){
        /**
         * 底部的图片文件夹展示按钮
         */
        mBottomLy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mListImageDirPopupWindow == null)// 扫描未完成或没有图片文件夹
                    return;
                mListImageDirPopupWindow
                    .setAnimationStyle(R.style.anim_popup_dir);
                mListImageDirPopupWindow.showAsDropDown(mBottomLy, 0, 0);

                // 设置背景颜色变暗
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // Dims the activity behind the popup; the popup's dismiss listener restores it.
                lp.alpha = .3f;
                getWindow().setAttributes(lp);
            }
        });
		//返回按钮
		mBack.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				// Returns only TAG, without any ids or urls.
				Intent intent = new Intent();
				intent.putExtra("TAG",TAG);
				PhotoActivity.this.setResult(RESULT_OK, intent);
				finish();
			}
		});
        //提交按钮
		mSubmit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				// Outside "picc.picmenu" the selection is uploaded or recorded; inside it, message
				// 3 goes to the handler instead.
				if(!itype.equals("picc.picmenu")){
					uploadImages();
				}else{
					mHandler.sendEmptyMessage(3);
				}
			}
		});
    }

    /**
     * 文件夹选择回调
     */
    @Override
	public void selected(ImageFloder floder){
        // 如果是所有文件夹则为原图片文件
        if(floder.getName().equals("/")){
        	// mImgs已带摄像头用的空地址（data2View加入）
			mAdapter = new PhotoAdapter(getApplicationContext(), mImgs,
                R.layout.grid_item,mSingleSelect);
            // 设置adapter的参数选择
			mAdapter.setOnImageSelected(this);
			mGirdView.setAdapter(mAdapter);
		    mImageCount.setText(totalCount + "张");
		    mChooseDir.setText("所有图片");
        }else{
        
	        // 当文件夹被点的时候，这里获取特定文件夹下的文件数组并设置展示
			List<File> floderImgs = new ArrayList<File>(Arrays.asList(orderByDate(floder.getDir())));
			// A fresh list is read from disk for the chosen folder, with its own camera entry at
			// index 0.
			floderImgs.add(0,new File(""));//加一个随意地址摄像头用   	
			mAdapter = new PhotoAdapter(getApplicationContext(), floderImgs, R.layout.grid_item,mSingleSelect);
			mAdapter.setOnImageSelected(this);
			mGirdView.setAdapter(mAdapter);
	        // The label shows the count stored during the scan, not the length of the list just
	        // built.
	        mImageCount.setText(floder.getCount() + "张");
	        mChooseDir.setText(floder.getName());
        }
        
        // The popup exists here, since it is the only source of this callback.
        mListImageDirPopupWindow.dismiss();

    }

    /**
     * 处理选中图片
     */
	private void uploadImages(){
    	// ids and urls are reset for each run. A non-empty uuid records the picks in the local
    	// database on the main thread; an empty uuid uploads them on a worker thread. Both paths
    	// end by posting message 2.
    	mProgressDialog = ProgressDialog.show(this, null,"图片上传中...");
    	ids = "";
    	urls = "";
    	Resources mResources = getApplicationContext().getResources();
		// Screen density, passed to BitmapUtil with each watermark text.
		final float scale = mResources.getDisplayMetrics().density;//dpi比例
    	if(!uuid.equals("")){
		   for(int i=0;i<mAdapter.mSelectedImage.size();i++){
		   		if(i>0){
		   			urls+=",";
		   			ids+=",";
		   		}
		   		urls += mAdapter.mSelectedImage.get(i);
		   		// substring(3) drops a three-character prefix such as "db:", so "db:42" becomes
		   		// "@pic_42". Ids are joined with commas, as in the upload branch, so "db:1" and
		   		// "db:2" give "@pic_1,@pic_2".
		   		ids=ids+"@pic_"+mAdapter.mSelectedImage.get(i).substring(3);
		   		// Only stored pictures with a non-empty id are recorded, and only when itype is
		   		// set.
		   		if(mAdapter.mSelectedImage.get(i).startsWith("db:") && !itype.equals("")
		   				&& !mAdapter.mSelectedImage.get(i).equals("db:")
		   				){
			    		//存入本地照片信息
			    		String cp_id=mAdapter.mSelectedImage.get(i).substring(3);
			    		HashMap map=dao.getPicture(cp_id,false);
			    		// A type of "location:Main St" yields address "Main St"; "location:" alone
			    		// splits to one part, so "离线" is used instead.
			    		String type = map.get("type").toString();
			    		byte[] imgdata = (byte[]) map.get("data");
			    		//是否带有GPS信息
			            if(type.startsWith("location:") && mWebWaterMark!=null){
			            	String address = "离线";
			            	if(type.split(":").length>1){
			            		address = type.split(":")[1];
			            	}
				            // Example: with date D and address "Main St", "{$time}{$address}"
				            // becomes "D,Main St".
				            String wm_str  = mWebWaterMark.replace("{$time}", map.get("date").toString()).replace("{$address}",","+address);
				    	    imgdata = BitmapUtil.addWaterMark(imgdata, wm_str, scale);
				    	    // Saves the watermarked bytes for this record under the uuid and
				    	    // itype; entries without location data are left as they are.
				    	    dao.selectPicture(uuid,cp_id,itype,imgdata);
			            }
		   		}
		   }
		   // Posted from the main thread once every selected entry is handled.
		   mHandler.sendEmptyMessage(2);
    	}else{
	   
		   new Thread(new Runnable(){
			   @Override
			   public void run(){
				   for(int i=0;i<mAdapter.mSelectedImage.size();i++){
					   // Each image has its own try, so one failure is logged and the loop
					   // continues; message 2 is still sent at the end.
					   try{
				    		String wm_str = "";
				    		byte[] imgdata;
				    		String date = "";
				    		// "db:" entries come from the local database; any other entry is a
				    		// file path read from storage.
				    		if(mAdapter.mSelectedImage.get(i).startsWith("db:")){
				    		//存入本地照片信息
				    		String cp_id=mAdapter.mSelectedImage.get(i).substring(3);
				    		HashMap map=dao.getPicture(cp_id,false);
				    		String type = map.get("type").toString();
				    		imgdata = (byte[]) map.get("data");
				    		//是否带有GPS信息
				            if(type.startsWith("location:") && mWebWaterMark!=null){
				            	String address = "离线";
				            	if(type.split(":").length>1){
				            		address = type.split(":")[1];
				            	}
					            wm_str  = mWebWaterMark.replace("{$time}", map.get("date").toString()).replace("{$address}",","+address);
					    	    imgdata = BitmapUtil.addWaterMark(imgdata, wm_str, scale);
					    	    // Here the record is marked with null data, while the watermarked
					    	    // bytes go to the upload.
					    	    dao.selectPicture(uuid,cp_id,itype,null);	
				            }
				    		date = map.get("date").toString();
				    		}else{
						        if(mWebWaterMark!=null){
						            // File images are stamped with the current time. The address
						            // becomes latitude, longitude and address text when a location
						            // is known; otherwise the {$address} placeholder stays in the
						            // text.
						            wm_str  = mWebWaterMark.replace("{$time}", GTime.getLogTime());
						            if(BaiduUtil.mBDLocation !=null){
						            	wm_str= wm_str.replace("{$address}", BaiduUtil.mBDLocation.getLatitude()+","+BaiduUtil.mBDLocation.getLongitude()+","+BaiduUtil.mBDLocation.getAddrStr());
						            }else{
						            	System.out.println(BaiduUtil.getJson());
						            }
						        }
					    		
				    			// compressImage reads the file at this path and draws wm_str onto
				    			// it.
				    			imgdata = BitmapUtil.compressImage(mAdapter.mSelectedImage.get(i),60, wm_str ,scale);
				    			date = GTime.getTime(3);
				    		}
						    final String json = Config.uploadImg(date,"2",imgdata,"",mOcr,uuid,itype);
						    // A separator goes before every entry but the first, so ids, urls and
						    // ocrStr stay in step even when an image adds no id. ocrStr is never
						    // cleared before a run, so text from an earlier run stays at its front.
						    if(!urls.equals("")){
								ids+=",";
								urls+=",";
								ocrStr+=",";
							}
						    urls+=mAdapter.mSelectedImage.get(i);//所有上传照片路径
				    		// An empty response appends the id taken from the entry after its
				    		// first three characters.
				    		if(json.equals("")){
				    			ids+="@pic_"+ mAdapter.mSelectedImage.get(i).substring(3);//没有中间或后台
				    		}else{
				    			try{
								    JSONObject obj = new JSONObject(json);
								    String data = obj.getString("data");
								    // A response such as "ok-17@,@ABC" adds id "17" and OCR text
								    // "ABC"; "ok-17" adds id "17" only. Any other data adds no id.
								    if(data.startsWith("ok-")){
								    	String tmp = data.substring(3);//取后面图片编号和识别文本
									    	String id=tmp;
									    	//按@,@分离
									    	if(tmp.indexOf("@,@")>0){
									    		id = (tmp.split("@,@"))[0];
									    		// The -1 limit keeps a trailing empty part, so
									    		// "17@,@" gives an empty text instead of a missing
									    		// second element.
									    		ocrStr+=tmp.split("@,@",-1)[1];
									    	}
									    	ids+=id;
									    	//更新数据库中本地图片的状态
									    	if(mAdapter.mSelectedImage.get(i).startsWith("db:"))dao.updatePicture(mAdapter.mSelectedImage.get(i).substring(3),"2",id);
								    }
								} catch (JSONException e){
									final String msg;
									// When the parse error has no message, the raw response is
									// sent again as type "3" on its own thread.
									if(e.getMessage()==null){
										msg = "JOSN格式错误";
										new Thread(new Runnable(){
											public void run(){
												Config.uploadImg(GTime.getTime(3),"3",json.getBytes(),"",mOcr,uuid,itype);
											}
										}).start();
									}else{
										msg = e.getMessage();
									}
									Log.e(TAG, msg);
								}
				    		}
				    	}catch(Exception e){
				    		// Any other failure is logged, and the image adds nothing past the
				    		// separator already appended.
				    		final String msg = e.getMessage()==null?"未知异常":e.getMessage();
							Log.e(TAG, msg);
				    	}
					   
				   }
				   //退出所处状态
				   mHandler.sendEmptyMessage(2);
	
			   }
		   }).start();
	   }
	}

	@Override
    public void onBackPressed(){
		// The result has to be set before super.onBackPressed, which finishes the activity.
		Intent intent = new Intent();
		intent.putExtra("TAG",TAG);
		this.setResult(RESULT_OK, intent);
		super.onBackPressed();
    }
	
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mAdapter = null;
        try{
        	// The dialog is null unless one was shown; the exception that follows is caught here.
        	mProgressDialog.dismiss();
        }catch(Exception e){
        	if(e.getMessage()!=null)Log.e(TAG,e.getMessage());
        }
    }
    
	@Override
	public void ImageSelected() {
		// In single-select mode each pick uploads at once; otherwise the submit label shows the
		// count, for example "确定(3)".
		if(mSingleSelect){
			uploadImages();
		}else{
			mSubmit.setText("确定("+mAdapter.mSelectedImage.size()+")");
		}
	}


	/**
	 * Created in onCreate and used for listing, reading, recording and updating pictures.
	 */
	private ClientDao dao;
	@Override
	public void takePicture() {
    	// The scanner gets the watermark template, uuid and itype, and is asked to take a picture
    	// in safe mode with an empty callback name.
    	Intent intent = new Intent(PhotoActivity.this, ScanActivity.class);
    	intent.putExtra("watermark",mWebWaterMark);
    	intent.putExtra("uuid",uuid);
    	intent.putExtra("itype",itype);
    	intent.putExtra("takePicture",true);
    	intent.putExtra("safe", true);
    	intent.putExtra("success", "");
    	startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE){
            if (resultCode == RESULT_OK){
        		Resources mResources = getApplicationContext().getResources();
				float scale = mResources.getDisplayMetrics().density;//dpi比例
            	// With no itype the capture joins the grid as a new map and the adapter is
            	// rebuilt; otherwise its id is added to the selection as "db:" plus the id.
            	if(itype.equals("")){
        		byte[] bitmap = data.getByteArrayExtra("data");
            	String cp_id  = data.getStringExtra("cp_id");
            	HashMap<String, Object> map = new HashMap<String, Object>();
            	map.put("cp_id", cp_id);
            	map.put("cp_pic", bitmap);
				dbImgs.add(map);
				LoadImages();
            	}else{
            		String cp_id  = data.getStringExtra("cp_id");
            		mAdapter.mSelectedImage.add("db:"+cp_id);
            		// In single-select mode this triggers uploadImages right away.
            		ImageSelected();
            	}
            } else if (resultCode == RESULT_CANCELED) {
            	// Cancelling the camera in single-select mode closes the activity with only TAG as
            	// the result.
            	if(mSingleSelect){
            		Intent intent = new Intent();
    				intent.putExtra("TAG",TAG);
    				PhotoActivity.this.setResult(RESULT_OK, intent);
    				finish();
            	}
            }
        }
    }
    
	// 按修改时间降序排序
	public static File[] orderByDate(String fliePath){
		// listFiles returns null for a path that is not a readable directory; that case and an
		// empty folder both give an empty array.
		File file = new File(fliePath);
		File[] fs = file.listFiles(new FilenameFilter(){
			@Override
			public boolean accept(File dir, String filename){
                if (filename.endsWith(".jpg")
                    || filename.endsWith(".png")
                    || filename.endsWith(".jpeg"))
                    return true;
                return false;
			}
		});
		if (fs!=null && fs.length>0) {
		Arrays.sort(fs, new Comparator<File>(){
			@Override
			public boolean equals(Object obj) {
			   return true;
			}
			@Override
			public int compare(File file, File newFile) {
				// Newest first: with a modified at 100 and b at 200, diff is -100, so 1 is
				// returned and b sorts before a. Testing the sign avoids narrowing the long
				// difference to an int.
				long diff = file.lastModified() - newFile.lastModified();
				if(diff<0)
					return 1;
				else if(diff==0)
					return 0;
				else
					return -1;
			}
		});
		}else{
			fs = new File[0];
		}
		return fs;
	}  

}
