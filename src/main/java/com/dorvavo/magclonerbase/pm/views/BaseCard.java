/*
 * Abstract FrameLayout card with an optional CardCallback; subclasses call notifyClicked, which
 * forwards to onDismiss only when a callback is set, and fire onAccept themselves.
 */
package com.dorvavo.magclonerbase.pm.views;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseCard extends FrameLayout {

	protected CardCallback callback;

	public BaseCard(Context context) {
		super(context);
	}

	public void setCallback(CardCallback callback) {
		this.callback = callback;
	}

	protected void notifyClicked() {
		if (callback != null) {
			callback.onDismiss();
		}
	}

	public interface CardCallback {
		public void onDismiss();

		public void onAccept();
	}
}
