/*
 * Builds full-screen tutorial overlay dialogs and shows them at once, with one public method per
 * screen, each choosing a layout resource. Every method goes through showGenericTutorialDialog,
 * which creates the dialog, makes a tap on the tutorial_view element dismiss it, and shows it
 * before returning, so callers get a dialog that is already on screen. The profile and drawer
 * variants then wire an extra clickable view to dismiss as well. The contact and user profile
 * variants also display the given hid string with a typeface from PrireRa.
 */
package com.prirera.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.holoeverywhere.app.Dialog;

public class TutorialDialogs {
    public static Dialog showListsTutorial(Context context) {
        return showGenericTutorialDialog(context, R.layout.view_tutorial_list);
    }

    public static Dialog showChatTutorial(Context context) {
        return showGenericTutorialDialog(context, R.layout.view_tutorial_chat);
    }

    public static Dialog showContactProfileTutorial(Context context, String hid) {
        // The dialog is already showing at this point, so the view changes below are made after
        // show() has run.
        final Dialog contactProfileDialog = showGenericTutorialDialog(context, R.layout.view_tutorial_contact_profile);

        TextView hidLabel = (TextView) contactProfileDialog.findViewById(R.id.tutorial_contact_profile_hid_label);
        TextView hidTextView = (TextView) contactProfileDialog.findViewById(R.id.tutorial_contact_profile_hid_textview);

        // Both the label and the value get the typeface returned by PrireRa.getAvenirReg, which is
        // called once for each view.
        hidLabel.setTypeface(PrireRa.getAvenirReg(context));
        hidTextView.setTypeface(PrireRa.getAvenirReg(context));

        hidTextView.setText(hid);

        // This layout has a second tap target besides tutorial_view, and it also dismisses the
        // dialog, so a tap on either one closes the overlay.
        View clickableView = contactProfileDialog.findViewById(R.id.tutorial_contact_profile_clickable_view);

        clickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from dismiss is caught and dropped, so a failed dismissal makes
                // the tap have no effect instead of propagating.
                try {
                    contactProfileDialog.dismiss();
                } catch (Exception ignored) {

                }
            }

        });


        return contactProfileDialog;
    }

    public static Dialog showGroupProfileTutorial(Context context) {
        final Dialog contactProfileDialog = showGenericTutorialDialog(context, R.layout.view_tutorial_group_profile);

        // The group layout is searched with the contact-profile clickable id, not an id of its
        // own.
        View clickableView = contactProfileDialog.findViewById(R.id.tutorial_contact_profile_clickable_view);

        clickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    contactProfileDialog.dismiss();
                } catch (Exception ignored) {

                }
            }

        });


        return contactProfileDialog;
    }

    public static Dialog showUserProfileTutorial(Context context, String hid) {
        // Same steps as showContactProfileTutorial, reading the same hid label, hid text and
        // clickable ids from the user-profile layout.
        final Dialog contactProfileDialog = showGenericTutorialDialog(context, R.layout.view_tutorial_user_profile);

        TextView hidLabel = (TextView) contactProfileDialog.findViewById(R.id.tutorial_contact_profile_hid_label);
        TextView hidTextView = (TextView) contactProfileDialog.findViewById(R.id.tutorial_contact_profile_hid_textview);

        hidLabel.setTypeface(PrireRa.getAvenirReg(context));
        hidTextView.setTypeface(PrireRa.getAvenirReg(context));

        hidTextView.setText(hid);

        View clickableView = contactProfileDialog.findViewById(R.id.tutorial_contact_profile_clickable_view);

        clickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    contactProfileDialog.dismiss();
                } catch (Exception ignored) {

                }
            }

        });


        return contactProfileDialog;
    }

    public static Dialog showDrawerTutorial(Context context) {
        final Dialog contactProfileDialog = showGenericTutorialDialog(context, R.layout.view_tutorial_drawer);
        // The drawer layout uses its own clickable id rather than the profile one.
        View clickableView = contactProfileDialog.findViewById(R.id.tutorial_drawer_clickable_view);
        clickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    contactProfileDialog.dismiss();
                } catch (Exception ignored) {

                }
            }

        });


        return contactProfileDialog;
    }

    private static Dialog showGenericTutorialDialog(Context context, int layoutResId) {
        // Holo Everywhere Dialog with a no-action-bar theme; the title feature is dropped before
        // setContentView, as Android requires.
        final Dialog tutoDialog = new Dialog(context, R.style.Holo_Theme_NoActionBar);
        tutoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window is stretched to match its parent on both axes and given a transparent
        // background, so the screen behind shows through transparent parts of the tutorial layout.
        tutoDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tutoDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        tutoDialog.setContentView(layoutResId);

        // Every layout passed in is searched for tutorial_view, and a tap on it dismisses the
        // dialog in every variant.
        View dismissView = tutoDialog.findViewById(R.id.tutorial_view);

        dismissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    tutoDialog.dismiss();
                } catch (Exception ignored) {

                }
            }
        });

        // show() runs before returning, so callers never need to show the dialog themselves.
        tutoDialog.show();
        return tutoDialog;
    }

}
