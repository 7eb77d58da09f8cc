/*
 * Plain holder pairing a message id with an unread count, with a no-argument constructor and
 * direct getters and setters for both ints.
 */
package com.dorlarex.bean;

/**
 * 首页消息类
 *
 */
public class IndexInfo {

	private int cm_id;
	private int unread;

	public IndexInfo() {
		super();
	}

	public IndexInfo(int cm_id, int unread) {
		this.cm_id = cm_id;
		this.unread = unread;
	}

	public int getCm_id() {
		return cm_id;
	}

	public void setCm_id(int cm_id) {
		this.cm_id = cm_id;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

}
