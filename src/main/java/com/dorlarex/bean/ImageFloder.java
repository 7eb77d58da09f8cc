package com.dorlarex.bean;

/**
 * 图片文件夹：路径、第一张图片、名称和图片数量
 *
 */
public class ImageFloder {

	private String dir;
	private String firstImagePath;
	// 由 dir 得出，带前导 "/"；dir 为 "/" 时即 "/"（所有图片）
	private String name;
	private int count;

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
		// name is only ever set here. For example, "/sdcard/DCIM" gives "/DCIM".
		this.name = dir.substring(dir.lastIndexOf("/"));
	}

	public String getFirstImagePath() {
		return firstImagePath;
	}

	public void setFirstImagePath(String firstImagePath) {
		this.firstImagePath = firstImagePath;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

}
