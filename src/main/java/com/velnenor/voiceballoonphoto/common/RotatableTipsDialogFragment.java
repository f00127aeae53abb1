package com.velnenor.voiceballoonphoto.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnenor.voiceballoonphoto.R;

/**
 * define a common Dialog Fragment.
 * Use this Fragment to show a orientation appropriated Dialog.<br>
 * This Dialog has only a message and ONE button.<br>
 */
public class RotatableTipsDialogFragment extends RotatableDialogFragmentBase {
    /**
     * The tip images keep a 5:3 width-to-height ratio. RATE_WIDTH is also formatted into the help
     * text.
     */
    private static final int RATE_WIDTH = 5;
    private static final int RATE_HEIGHT = 3;

    private LinearLayout mLinearLayout;

    private RotatableTipsDialogCallback mCallback;

    /**
     *
     * Interface definition for callback to be invoked when a button of Tips Dialog is clicked.
     */
    public interface RotatableTipsDialogCallback {

        /**
         * Callback when this Dialog created.
         * @param callerFragment Tips Dialog
         */
        void onCreateTipsDialogFragment(RotatableTipsDialogFragment callerFragment);

        /**
         * Callback when this Dialog closed.
         * @param callerFragment Tips Dialog
         */
        void onCloseTipsDialog(RotatableTipsDialogFragment callerFragment);
    }

    public RotatableTipsDialogFragment() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // initDialog comes first because mDialogId is read next. Only 2003 (first launch) and 2004
        // build the layout. Other ids leave mLinearLayout null, and setupDialogRotatable and
        // updateLayout dereference it.
        initDialog(getArguments());
        switch (mDialogId) {
            case DialogIds.DIALOG_ID_HELP_GUIDE_FOR_FIRST_LAUNCH: {
                createTipsDialog(true);
                break;
            }

            case DialogIds.DIALOG_ID_HELP_GUIDE_FOR_FROM_SETTING: {
                createTipsDialog(false);
                break;
            }
            default:
                break;
        }
        super.onCreateDialog(savedInstanceState);

        return mDialog;
    }

    @Override
    public void onResume() {
        /*
         * Need to disable the default behavior of OK Button.
         */
        if (mDialogId == DialogIds.DIALOG_ID_TERMS_FOR_FIRST_LAUNCH) {
            if (mDialog != null) {
                Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setEnabled(false);
            }
        }
        super.onResume();
    }

    private void createTipsDialog(boolean isFirstLaunch) {
        mBuilder.setTitle(R.string.voice_photo_application_name_txt)
                .setPositiveButton(R.string.voice_photo_dialog_ok_txt, mClickListener);
        setTipsLayout(isFirstLaunch);

        // Only the first-launch variant blocks dismissal by an outside touch. Otherwise the base
        // default applies.
        if (isFirstLaunch) {
            setCancelableOnTouchOutside(false);
        }
    }

    private void setTipsLayout(boolean isFirstLaunch) {
        ScrollView tipsLayout = (ScrollView) ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tips_dialog, null);
        mBuilder.setView(tipsLayout);

        mLinearLayout = (LinearLayout) tipsLayout.findViewById(R.id.tips_images_layout);

        String txt = getResources().getString(
                R.string.voice_photo_dialog_help_txt, RATE_WIDTH);
        TextView textView = (TextView) tipsLayout.findViewById(R.id.tips_message);
        textView.setText(txt);

        // On first launch, the launcher icon and its description are hidden.
        if (isFirstLaunch) {
            tipsLayout.findViewById(R.id.tips_launcher_description).setVisibility(View.GONE);
            tipsLayout.findViewById(R.id.tips_launcher_icon).setVisibility(View.GONE);
        }
    }

    /**
     * Obtains the callback from the parent Activity.
     */
    void setCallback() {
        // Throws IllegalStateException unless the Activity implements the callback, which every
        // forwarder uses.
        if (getActivity() instanceof RotatableTipsDialogCallback) {
            mCallback = (RotatableTipsDialogCallback) getActivity();
        } else {
            throw new IllegalStateException(
                    "user of this dialog fragment should implement callback");
        }
    }

    @Override
    void setupDialogRotatable() {
        super.setupDialogRotatable();
        ImageView firstImage
                = (ImageView) mLinearLayout.findViewById(R.id.tips_image_1);
        ImageView secondImage
                = (ImageView) mLinearLayout.findViewById(R.id.tips_image_2);

        // Each image gets half the landscape dialog width, with height at 3/5 of that. Example:
        // mDialogWidthForLand 1000 gives 500 x 300 (1000*3/10). Multiplying before dividing keeps
        // integer precision.
        int width = mDialogWidthForLand / 2;
        int height = mDialogWidthForLand * RATE_HEIGHT / (RATE_WIDTH * 2);
        // Both images get the same params with weight 1, so they share the row equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                width, height, 1.0f /* weight */);
        firstImage.setLayoutParams(params);
        secondImage.setLayoutParams(params);
    }

    @Override
    public void updateLayout(int newOrientation) {

        // Any orientation other than portrait, including undefined, lays the images side by side.
        if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
            mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        } else {
            mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
        super.updateLayout(newOrientation);
    }

    /**
     * Call back from Parent class when Positive Button is clicked.
     */
    void onPositiveButtonClicked() {
        // OK and cancel both report the dialog as closed.
        mCallback.onCloseTipsDialog(this);
    }

    /**
     * Call back from Parent class when Negative Button is clicked.
     */
    void onNegativeButtonClicked() {
    }

    /**
     * Call back from Parent class when onCreateDialogFragment() is called.
     */
    void onCreateDialogFragment() {
        mCallback.onCreateTipsDialogFragment(this);
    }

    /**
     * Call back from Parent class when Cancel is selected.
     */
    void onCancel() {
        mCallback.onCloseTipsDialog(this);
    }

    /**
     * Builder pattern for RotatableTipsDialogFragment.
     * This builder doesn't have setNegativeButton().
     */
    public static class Builder extends RotatableDialogFragmentBase.Builder {

        public Builder() {
            super(new RotatableTipsDialogFragment());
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
        public RotatableTipsDialogFragment create() {
            return (RotatableTipsDialogFragment) super.create();
        }
    }
}
