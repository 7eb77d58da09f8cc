package com.dorlarex.handler;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its owner weakly, so a message arriving after the owner is
 * gone finds getOwner() null instead of keeping the owner alive.
 */
public abstract class WeakHandler<T> extends Handler {
	private final WeakReference<T> owner;

	public WeakHandler(T owner) {
		// Messages are handled on the UI thread whichever thread creates the handler. Subclasses
		// must check getOwner() for null.
		super(Looper.getMainLooper());
		this.owner = new WeakReference<T>(owner);
	}

	public T getOwner() {
		return owner.get();
	}
}
