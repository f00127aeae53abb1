package com.velnenor.voiceballoonphoto.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnenor.voiceballoonphoto.R;

/**
 * Dialog Fragment that shows the terms of use.
 * Use this Fragment to show a orientation appropriated Dialog.<br>
 * On first launch the Dialog has a consent check box and accept / decline buttons,
 * otherwise it shows the terms with a single OK button.
 */
public class RotatableTermsDialogFragment extends RotatableDialogFragmentBase {

    private RotatableTermsDialogCallback mCallback;

    /**
     * Interface definition for a callback to be invoked when a button of Terms Dialog is clicked.
     */
    public interface RotatableTermsDialogCallback {

        /**
         *
         * @param callerFragment A caller fragment
         */
        void onCreateTermsDialogFragment(
                RotatableTermsDialogFragment callerFragment);

        /**
         *
         * @param callerFragment A caller fragment
         */
        void onCheckBoxChanged(RotatableTermsDialogFragment callerFragment);

        /**
         *
         * @param callerFragment A caller fragment
         */
        void onPositiveButtonClicked(RotatableTermsDialogFragment callerFragment);

        /**
         *
         * @param callerFragment A caller fragment
         */
        void onNegativeButtonClicked(RotatableTermsDialogFragment callerFragment);

        /**
         *
         * @param callerFragment A caller fragment
         */
        void onCancel(RotatableTermsDialogFragment callerFragment);
    }

    public RotatableTermsDialogFragment() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // initDialog runs before the switch because mDialogId is read right after it. Ids other
        // than 2001 and 2002 leave the builder without a title, buttons or view.
        initDialog(getArguments());
        switch (mDialogId) {
            case DialogIds.DIALOG_ID_TERMS_FOR_FIRST_LAUNCH: {
                createTermsDialogForFirstLaunch();
                break;
            }

            case DialogIds.DIALOG_ID_TERMS_FOR_FROM_SETTING: {
                createTermsDialogForFromSetting();
                break;
            }

            default:
                break;
        }
        // The builder is fully configured before this call, and the dialog returned is mDialog as
        // the base class leaves it.
        super.onCreateDialog(savedInstanceState);

        return mDialog;
    }

    @Override
    public void onResume() {
        /*
         * Need to disable the default behavior of OK Button.
         */
        if (mDialogId == DialogIds.DIALOG_ID_TERMS_FOR_FIRST_LAUNCH) {
            // Only the first-launch dialog starts with Accept disabled. onCheckBoxChanged turns it
            // back on when the consent box is ticked.
            if (mDialog != null) {
                Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setEnabled(false);
            }
        }
        super.onResume();
    }

    /**
     * createTermsDialogForFirstLaunch.
     */
    private void createTermsDialogForFirstLaunch() {
        // In the first-launch variant, Accept and Decline both go through mClickListener. Touching
        // outside does not dismiss, so the user has to pick a button.
        mBuilder.setTitle(R.string.voice_photo_dialog_term_of_use_title_txt)
                .setPositiveButton(
                        R.string.voice_photo_dialog_term_of_use_accept_txt,
                        mClickListener)
                .setNegativeButton(
                        R.string.voice_photo_dialog_term_of_use_decline_txt,
                        mClickListener);
        setTermsLayout(true);
        setCancelableOnTouchOutside(false);
    }

    /**
     * createTermsDialogForFromSetting.
     */
    private void createTermsDialogForFromSetting() {
        // The from-settings variant has only OK and no consent box, and touching outside may
        // dismiss it.
        mBuilder.setTitle(R.string.voice_photo_dialog_term_of_use_title_txt)
                .setPositiveButton(R.string.voice_photo_dialog_ok_txt,
                        mClickListener);
        setTermsLayout(false);
        setCancelableOnTouchOutside(true);
    }

    /**
     * Inflates the terms layout and shows either the consent row (first launch) or the full terms
     * text. Both texts are HTML string resources.
     */
    private void setTermsLayout(boolean isFirstLaunch) {
        /** Terms of Use layout with checkbox */
        ScrollView v = (ScrollView) ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.terms_dialog, null);
        if (isFirstLaunch) {
            TextView checkboxMsg = (TextView) v.findViewById(R.id.terms_checkbox_message);
            String tmp = getResources().getString(R.string.voice_photo_dialog_term_of_use_consent_txt);
            checkboxMsg.setText(Html.fromHtml(tmp));
            // LinkMovementMethod makes the links in the HTML text tappable. Without it they are
            // drawn but do nothing.
            checkboxMsg.setMovementMethod(LinkMovementMethod.getInstance());

            CheckBox checkbox = (CheckBox) v.findViewById(R.id.terms_checkbox);
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onCheckBoxChanged(isChecked);
                }
            });
            // The checkbox row is made visible only here, so the from-settings dialog never shows
            // it.
            v.findViewById(R.id.terms_checkbox_layout).setVisibility(View.VISIBLE);
        } else {
            TextView termsOfUse = (TextView) v.findViewById(R.id.terms_of_use);
            String tmp = getResources().getString(R.string.voice_photo_dialog_term_of_use_txt);
            termsOfUse.setText(Html.fromHtml(tmp));
            termsOfUse.setMovementMethod(LinkMovementMethod.getInstance());
            termsOfUse.setVisibility(View.VISIBLE);
        }

        mBuilder.setView(v);
    }

    /**
     * Obtains the callback from the parent Activity.
     */
    void setCallback() {
        // Throws IllegalStateException unless the hosting Activity implements the callback. Every
        // forwarding method below dereferences mCallback, so this must run before any of them.
        if (getActivity() instanceof RotatableTermsDialogCallback) {
            mCallback = (RotatableTermsDialogCallback) getActivity();
        } else {
            throw new IllegalStateException(
                    "user of this dialog fragment should implement callback");
        }
    }

    /**
     * Called when the user changed the check box on the terms.
     * @param isChecked True if the box checked.
     */
    void onCheckBoxChanged(boolean isChecked) {
        // The host is told before the button state changes. Only the fragment is passed, not
        // isChecked.
        mCallback.onCheckBoxChanged(this);
        /*
         * Need to change the enable/disable of default OK button.
         */
        if (mDialog != null) {
            // While mDialog is null, only the host is notified.
            Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setEnabled(isChecked);
            button.requestLayout();
        }
    }

    /**
     * Call back from Parent class when Positive Button is clicked.
     */
    void onPositiveButtonClicked() {
        mCallback.onPositiveButtonClicked(this);
    }

    /**
     * Call back from Parent class when Negative Button is clicked.
     */
    void onNegativeButtonClicked() {
        // Only the first-launch dialog has a Decline button, so for 2002 the click is not
        // forwarded.
        if (mDialogId == DialogIds.DIALOG_ID_TERMS_FOR_FIRST_LAUNCH) {
            mCallback.onNegativeButtonClicked(this);
        }
    }

    /**
     * Call back from Parent class when onCreateDialogFragment() is called.
     */
    void onCreateDialogFragment() {
        mCallback.onCreateTermsDialogFragment(this);
    }

    /**
     * Call back from Parent class when Cancel is selected.
     */
    void onCancel() {
        mCallback.onCancel(this);
    }

    /**
     * Builder pattern for RotatableTermsDialogFragment.
     * This builder doesn't have setNegativeButton().
     */
    public static class Builder extends RotatableDialogFragmentBase.Builder {

        /**
         * Each builder wraps one new fragment. Buttons are chosen by dialog id, which is why there
         * is no setNegativeButton.
         */
        public Builder() {
            super(new RotatableTermsDialogFragment());
        }

        @Override
        public Builder setDialogId(int id) {
            return (Builder) super.setDialogId(id);
        }

        @Override
        public Builder setOrientation(int orientation) {
            return (Builder) super.setOrientation(orientation);
        }

        @Override
        public RotatableTermsDialogFragment create() {
            return (RotatableTermsDialogFragment) super.create();
        }
    }
}
