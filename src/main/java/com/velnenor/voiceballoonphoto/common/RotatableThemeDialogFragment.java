package com.velnenor.voiceballoonphoto.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.voiceballoonphoto.R;
import com.velnenor.voiceballoonphoto.editor.BalloonLayout.BalloonDesign;

/**
 * Selecting theme Dialog Fragment.
 * Use this Fragment to show a orientation appropriated Dialog.<br>
 * This Dialog has current theme and themes.<br>
 */
public class RotatableThemeDialogFragment extends RotatableDialogFragmentBase {

    /** Bundle key for theme selecting dialog */
    public static final String BUNDLE_KEY_CURRENT_ITEM = "bundle_key_current_item";

    private RotatableThemeDialogCallbacks mCallback;
    private int mSelectedItem;

    /**
     * Interface definition for a callback to be invoked when a button of Theme Selecting Dialog is clicked.
     */
    public interface RotatableThemeDialogCallbacks {

        /**
         * Callback for creating dialog
         * @param callerFragment Fragment for dialog
         */
        void onCreateThemeDialogFragment(
                RotatableThemeDialogFragment callerFragment);

        /**
         *
         * @param callerFragment Fragment for dialog
         * @param selectedBalloonDesign selected theme
         */
        void onPositiveButtonClicked(RotatableThemeDialogFragment callerFragment,
                BalloonDesign selectedBalloonDesign);

        /**
         * @param callerFragment Fragment for dialog
         */
        void onCancel(RotatableThemeDialogFragment callerFragment);
    }

    public RotatableThemeDialogFragment() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // initDialog comes first because mDialogId is read next. Only id 3002 gets the theme list,
        // title and OK button.
        initDialog(getArguments());
        switch (mDialogId) {
            case DialogIds.DIALOG_ID_SELECT_THEME: {
                setThemeDialog(getArguments());
                break;
            }
            default:
                break;
        }
        super.onCreateDialog(savedInstanceState);

        return mDialog;
    }

    /**
     * setThemeDialog.
     * @param args bundle containing current theme id.
     */
    private void setThemeDialog(Bundle args) {
        mBuilder.setTitle(R.string.voice_photo_editor_theme_title_txt)
                .setPositiveButton(R.string.voice_photo_dialog_ok_txt,
                        mClickListener);

        // The list shows every BalloonDesign in values() order, so a list position is a values()
        // index.
        BalloonDesign[] designs = BalloonDesign.values();
        CharSequence[] items = new CharSequence[designs.length];
        for (int i = 0; i < designs.length; i++) {
            items[i] = designs[i].getDesignName(getContext());
        }

        // A missing key preselects position 0, the first design.
        mSelectedItem = args.getInt(BUNDLE_KEY_CURRENT_ITEM, 0);
        mBuilder.setSingleChoiceItems(items, mSelectedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A tap only records the position. Nothing is reported until OK, and cancelling
                // drops the choice.
                mSelectedItem = which;
            }
        });

        setCancelableOnTouchOutside(true);
    }

    /**
     * Obtains the callback from the parent Activity.
     */
    void setCallback() {
        // Throws IllegalStateException unless the Activity implements the callbacks. The
        // forwarding methods dereference mCallback.
        if (getActivity() instanceof RotatableThemeDialogCallbacks) {
            mCallback = (RotatableThemeDialogCallbacks) getActivity();
        } else {
            throw new IllegalStateException(
                    "user of this dialog fragment should implement callback");
        }
    }

    /**
     * Call back from Parent class when Positive Button is clicked.
     */
    void onPositiveButtonClicked() {
        // The stored position is mapped back through getBalloonDesign, so it relies on the same
        // order used to build the list.
        mCallback.onPositiveButtonClicked(this, BalloonDesign.getBalloonDesign(mSelectedItem));
    }

    /**
     * Call back from Parent class when Negative Button is clicked.
     */
    void onNegativeButtonClicked() {
        // Do nothing
    }

    /**
     * Call back from Parent class when onCreateDialogFragment() is called.
     */
    void onCreateDialogFragment() {
        mCallback.onCreateThemeDialogFragment(this);
    }

    /**
     * Call back from Parent class when Cancel is selected.
     */
    void onCancel() {
        mCallback.onCancel(this);
    }

    /**
     * Builder pattern for RotatableThemeDialogFragment.
     */
    public static class Builder
            extends RotatableDialogFragmentBase.Builder {

        public Builder() {
            super(new RotatableThemeDialogFragment());
        }

        @Override
        public Builder setDialogId(int id) {
            return (Builder) super.setDialogId(id);
        }

        @Override
        public Builder setOrientation(int orientation) {
            return (Builder) super.setOrientation(orientation);
        }

        /**
         * Puts the current index into the builder's argument bundle under the key setThemeDialog
         * reads. If this is not called, the first design is preselected.
         */
        public Builder setCurrentTheme(int current) {
            mArgs.putInt(BUNDLE_KEY_CURRENT_ITEM, current);
            return this;
        }

        @Override
        public RotatableThemeDialogFragment create() {
            return (RotatableThemeDialogFragment) super.create();
        }
    }

}
