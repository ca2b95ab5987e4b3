/*
 * Callback interface for horizontal swipe gestures, with one method per direction.
 */
package com.prirera.android.service;

public interface DetectorSwipe {

	public void onRightToLeftSwipe();

	public void onLeftToRightSwipe();

}
