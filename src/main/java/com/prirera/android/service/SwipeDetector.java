/*
 * Turns a touch gesture on a view into left or right swipe callbacks on the DetectorSwipe given at
 * construction. The down point is kept in fields until release, moves are only logged, and only
 * the horizontal distance decides; sharing one instance across views would mix their gestures.
 */
package com.prirera.android.service;

import android.view.MotionEvent;
import android.view.View;

import com.prirera.android.utils.MyLog;

public class SwipeDetector implements View.OnTouchListener {

	static final String logTag = "SwipeDetector";
	private DetectorSwipe activity;
	static final int MIN_DISTANCE = 100;
	private float downX, downY, upX, upY, moveX, moveY;

	public SwipeDetector(DetectorSwipe activity) {
		this.activity = activity;
	}

	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downX = event.getX();
			downY = event.getY();
			// Returning true claims the gesture, so this listener also receives the later move and
			// up events.
			return true;
		}
		case MotionEvent.ACTION_UP: {
			upX = event.getX();
			upY = event.getY();

			// Down minus up: x going from 300 to 150 gives 150, which is over the threshold and
			// positive, so it is a right-to-left swipe; a distance of exactly 100 is not enough.
			float deltaX = downX - upX;
			float deltaY = downY - upY;

			// horizontal swipe detection
			if (Math.abs(deltaX) > MIN_DISTANCE) {
				// left or right
				if (deltaX < 0) {
					this.onLeftToRightSwipe();
					return true;
				}
				if (deltaX > 0) {
					this.onRightToLeftSwipe();
					return true;
				}
			} else {
				MyLog.i(logTag, "Swipe was only " + Math.abs(deltaX)
						+ " long, need at least " + MIN_DISTANCE);
				return false; // We don't consume the event
			}
			return false; // no swipe horizontally and no swipe vertically
		}
		case MotionEvent.ACTION_MOVE: {
			moveX = event.getX();
			moveY = event.getY();
			MyLog.i(logTag,"Move to "+moveX+" ------ "+moveY);
			return true;
		}
		}
		return false;
	}

	public void onRightToLeftSwipe() {
		MyLog.i(logTag, "RightToLeftSwipe! - ");
		activity.onRightToLeftSwipe();
	}

	public void onLeftToRightSwipe() {
		MyLog.i(logTag, "LeftToRightSwipe! - ");
		activity.onLeftToRightSwipe();
	}
}
