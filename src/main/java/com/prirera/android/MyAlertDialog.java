/*
 * Wraps a platform Dialog that uses the alertdialog_standard layout and offers alert-style setters
 * for title, message, icon and buttons. The DialogInterface methods and several common Dialog
 * methods are forwarded to the wrapped dialog. The constructor looks up every view once and keeps
 * it in a field, so each setter only changes text, image, listener or visibility. Button setup
 * follows an order rule kept in typeButton: once one kind of button is set (the single button or
 * the left/right pair), setting the other kind throws. Every button cancels the dialog on click
 * until a non-null listener replaces that behavior.
 */
package com.prirera.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirera.android.custom.CustomProject;

public class MyAlertDialog implements DialogInterface {
    /**
     * Wrapped dialog that every delegating method forwards to; it is created in the constructor
     * and never replaced.
     */
    private Dialog dialog;
    private ViewGroup layoutTitle, layoutMessage, layoutSingleButton, layoutTwoButtons;
    private TextView textViewTitle, textViewMessage;
    private ImageView imageViewIcon;
    private Button buttonSingle, buttonLeft, buttonRight;
    /**
     * Button mode: 0 means no button set yet, 1 means setSingleButton was called, 2 means
     * setLeftButton or setRightButton was called.
     */
    private int typeButton = 0;

    public MyAlertDialog(Context context) {
        // The theme id comes from CustomProject. The window feature is requested before
        // setContentView because Android accepts window features only before content is added.
        dialog = new Dialog(context, CustomProject.getIdDialogTheme());
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.alertdialog_standard);

        // Touches outside the dialog do not close it by default; callers can change this through
        // setCanceledOnTouchOutside.
        dialog.setCanceledOnTouchOutside(false);

        // The views are looked up only after setContentView, so each cast depends on the ids in
        // alertdialog_standard having these view types.
        layoutTitle = (ViewGroup) findViewById(R.id.alertDialog_layoutTitle);
        layoutMessage = (ViewGroup) findViewById(R.id.alertDialog_layoutMessage);
        layoutSingleButton = (ViewGroup) findViewById(R.id.alertDialog_layoutSingleButton);
        layoutTwoButtons = (ViewGroup) findViewById(R.id.alertDialog_layoutTwoButtons);

        textViewTitle = (TextView) findViewById(R.id.alertDialog_textViewTitle);
        imageViewIcon = (ImageView) findViewById(R.id.alertDialog_imageViewIcon);
        textViewMessage = (TextView) findViewById(R.id.alertDialog_textViewMessage);

        buttonSingle = (Button) findViewById(R.id.alertDialog_buttonSingle);
        buttonLeft = (Button) findViewById(R.id.alertDialog_buttonLeft);
        buttonRight = (Button) findViewById(R.id.alertDialog_buttonRight);

        // Each button cancels the dialog by default, which also fires any listener passed to
        // setOnCancelListener. The button setters replace this handler only when they are given a
        // non-null listener.
        buttonSingle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        buttonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        buttonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    @Override
    public void cancel() {
        dialog.cancel();
    }

    @Override
    public void dismiss(){
        dialog.dismiss();
    }

    public View findViewById(int id){
        return dialog.findViewById(id);
    }

    public Context getContext() {
        return dialog.getContext();
    }

    public View getCurrentFocus() {
        return dialog.getCurrentFocus();
    }

    public LayoutInflater getLayoutInflater(){
        return dialog.getLayoutInflater();
    }

    public Activity getOwnerActivity() {
        return dialog.getOwnerActivity();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void onBackPressed() {
        dialog.onBackPressed();
    }

    public void setCancelable(boolean flag) {
        dialog.setCancelable(flag);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    public void setOnCancelListener(OnCancelListener listener){
        dialog.setOnCancelListener(listener);
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    public void setOnKeyListener(OnKeyListener listener) {
        dialog.setOnKeyListener(listener);
    }

    public void setOnShowListener(OnShowListener listener) {
        dialog.setOnShowListener(listener);
    }

    public void show() {
        dialog.show();
    }

    public void setTitle(int titleId) {
        // Resolves the resource through the dialog's context and hands the text to the
        // CharSequence overload, so resource titles follow the same show/hide rule.
        setTitle(dialog.getContext().getResources().getText(titleId));
    }

    public void setTitle(CharSequence title) {
        // A null title hides the whole title row instead of showing empty text; any other value
        // fills the text view and makes the row visible.
        if(title == null) {
            layoutTitle.setVisibility(View.GONE);
        } else {
            textViewTitle.setText(title);
            layoutTitle.setVisibility(View.VISIBLE);
        }
    }

    public void setMessage(int messageId) {
        setMessage(dialog.getContext().getResources().getText(messageId));
    }

    public void setMessage(CharSequence message) {
        // Same rule as setTitle: null hides the message row, otherwise the text is set and the row
        // is shown.
        if (message == null) {
            layoutMessage.setVisibility(View.GONE);
        } else {
            textViewMessage.setText(message);
            layoutMessage.setVisibility(View.VISIBLE);
        }
    }

    public void setIcon(int resId) {
        imageViewIcon.setImageResource(resId);
    }

    public void setIcon(Drawable icon) {
        imageViewIcon.setImageDrawable(icon);
    }

    public void setSingleButton(CharSequence text, View.OnClickListener onClickListener) {
        // Once a left or right button has been set (typeButton 2), switching to the single-button
        // row throws. Calling setSingleButton twice is allowed and just overwrites the text and
        // listener.
        if (typeButton == 2) {
            throw new RuntimeException("Sorry! setSingleButton() cant be called if before you called setLeftButton() or setRightButton()");
        }

        typeButton = 1;

        buttonSingle.setText(text);
        layoutSingleButton.setVisibility(View.VISIBLE);

        // A null listener keeps the current handler, which by default is the cancel wired in the
        // constructor. A non-null listener replaces it, so the dialog then stays open on click
        // unless that listener closes it.
        if(onClickListener != null) {
            buttonSingle.setOnClickListener(onClickListener);
        }
    }

    public void setRightButton(CharSequence text, View.OnClickListener onClickListener) {
        // Rejects the pair after setSingleButton. Left and right may be set in either order, and
        // both reveal the same two-button row, so setting only one leaves the other button in that
        // row unchanged.
        if (typeButton == 1) {
            throw new RuntimeException("Sorry! setRightButton() cant be called if before you called setSingleButton()");
        }

        typeButton = 2;

        buttonRight.setText(text);
        layoutTwoButtons.setVisibility(View.VISIBLE);

        if(onClickListener != null) {
            buttonRight.setOnClickListener(onClickListener);
        }
    }

    public void setLeftButton(CharSequence text, View.OnClickListener onClickListener) {
        // Mirrors setRightButton for the left button, with the same guard and the same
        // null-listener rule.
        if (typeButton == 1) {
            throw new RuntimeException("Sorry! setLeftButton() cant be called if before you called setSingleButton()");
        }

        typeButton = 2;

        buttonLeft.setText(text);
        layoutTwoButtons.setVisibility(View.VISIBLE);

        if(onClickListener != null) {
            buttonLeft.setOnClickListener(onClickListener);
        }
    }
}
