/*
 * Callback interface that reports which button was clicked as an integer code.
 */
package com.prirera.android.rate;

public interface OnClickButtonListener {
      void onClickButton(int which);
}
