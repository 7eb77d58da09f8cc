package com.dorlarex.util;

/**
 * SlipButton 开关状态改变时的回调
 */
public interface OnChangedListener {
	/**
	 * Called after IsOpen has flipped, with the new state.
	 */
	void OnChanged(boolean CheckState);
}
