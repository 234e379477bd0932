package com.dorvavo.epubreader.ui.listeners;

/** Used to notify scale change. */
public interface ScaleListener {
	/**
	 * @param currentScale
	 *            the new scale to be set
	 */
	void onScaleChanged(float currentScale);
}
