/*
 * Declares two no-argument callbacks with no result for implementing classes.
 */
package com.dorlarex.db.model;

public interface OnImageSelected {
	public void takePicture();

	public void ImageSelected();
}
