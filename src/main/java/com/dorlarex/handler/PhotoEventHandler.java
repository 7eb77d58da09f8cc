/*
 * Maps msg.what values 1, 2 and 3 to PhotoActivity's init2show, backpage and next, and does
 * nothing for any other value or once the activity is gone.
 */
package com.dorlarex.handler;

import android.os.Message;

import com.dorlarex.control.PhotoActivity;

public class PhotoEventHandler extends WeakHandler<PhotoActivity> {

	public PhotoEventHandler(PhotoActivity activity) {
		super(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		PhotoActivity act = this.getOwner(); 
		if (act == null) return;
		switch (msg.what) {
		case 1:
			act.init2show();
			break;
		case 2:
			act.backpage();
			break;
		case 3:
			act.next();
			break;
		}
	}
}
