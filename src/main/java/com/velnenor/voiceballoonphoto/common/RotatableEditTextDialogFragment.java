/*
 * Builds an OK/Cancel dialog that holds an editable text field, and forwards confirm, cancel and
 * creation events to the hosting activity through RotatableEditTextDialogCallback. The nested
 * Builder writes the id and orientation into the arguments. When the id is the edit-text one,
 * onCreateDialog inflates the field layout into the inherited builder and then lets the rotatable
 * base create mDialog. The activity reaches the field through getEditTextView.
 */
package com.velnenor.voiceballoonphoto.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.velnenor.voiceballoonphoto.R;

/**
 * DialogFragment for building Dialog with EditText
 */
public class RotatableEditTextDialogFragment extends RotatableDialogFragmentBase {

    /**
     * Binds the base builder to a new instance of this fragment; the overrides only narrow return
     * types for chaining.
     */
    public static class Builder extends RotatableDialogFragmentBase.Builder {
        public Builder() {
            super(new RotatableEditTextDialogFragment());
        }

        @Override
        public Builder setDialogId(int id) {
            return (Builder)super.setDialogId(id);
        }

        @Override
        public Builder setOrientation(int orientation) {
            return (Builder)super.setOrientation(orientation);
        }

        @Override
        public RotatableEditTextDialogFragment create() {
            return (RotatableEditTextDialogFragment)super.create();
        }
    }

    /**
     * callback interface for this DialogFragment
     *
     */
    public interface RotatableEditTextDialogCallback {
        void onPositiveButtonClicked(RotatableEditTextDialogFragment dialog);

        void onCreateEditTextDialogFragment(RotatableEditTextDialogFragment dialog);

        void onCancel(RotatableEditTextDialogFragment dialog);
    }


    private RotatableEditTextDialogCallback mCallback;
    /**
     * Lets the activity read or prefill the text; it stays null until onCreateDialog runs with
     * DIALOG_ID_EDIT_TEXT.
     */
    private EditText mEditingText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initDialog(getArguments());
        switch (mDialogId) {
            case DialogIds.DIALOG_ID_EDIT_TEXT:
                createEditTextDialog();
                break;
            default:
                break;
        }
        // The builder has to be filled before this call, because the base creates mDialog here.
        super.onCreateDialog(savedInstanceState);
        return mDialog;
    }

    /**
     * Returns null if the dialog was created with any id other than DIALOG_ID_EDIT_TEXT, or before
     * onCreateDialog.
     */
    public EditText getEditTextView() {
        return mEditingText;
    }

    private void createEditTextDialog() {
        mBuilder.setTitle(R.string.voice_photo_editor_edit_title_txt)
                .setPositiveButton(R.string.voice_photo_dialog_ok_txt, mClickListener)
                .setNegativeButton(R.string.voice_photo_dialog_cancel_txt, mClickListener);
        setEditTextLayout(true);
        // Unlike the error and editor-added dialogs, this one lets an outside touch cancel it.
        setCancelableOnTouchOutside(true);
    }

    private void setEditTextLayout(boolean isFirstLaunch) {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout frameLayout = (FrameLayout)inflater.inflate(R.layout.edit_text_dialog, null);
        mBuilder.setView(frameLayout);
        mEditingText = (EditText)frameLayout.findViewById(R.id.editing_text);
    }

    @Override
    void setCallback() {
        if (!(getActivity() instanceof RotatableEditTextDialogCallback)) {
            throw new IllegalStateException("user of this dialog fragment should implement callback");
        }
        mCallback = (RotatableEditTextDialogCallback)getActivity();
    }

    @Override
    void onPositiveButtonClicked() {
        mCallback.onPositiveButtonClicked(this);
    }

    @Override
    void onNegativeButtonClicked() {
        // Both the Cancel button and a cancel reach the activity as onCancel, so the activity
        // cannot tell the two apart.
        mCallback.onCancel(this);
    }

    @Override
    void onCreateDialogFragment() {
        mCallback.onCreateEditTextDialogFragment(this);
    }

    @Override
    void onCancel() {
        mCallback.onCancel(this);
    }
}
