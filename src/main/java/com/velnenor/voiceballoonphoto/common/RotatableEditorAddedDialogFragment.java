/*
 * Shows a one-button notice about the editor feature and reports its closing and creation to the
 * hosting activity through RotatableEditorAddedDialogCallback. Unlike the other rotatable dialogs,
 * it builds the same content whatever the dialog id is. onCreateDialog reads the arguments, sets a
 * title, an OK button and an inflated layout on the inherited builder, then lets the rotatable
 * base create mDialog. OK and cancel both close the dialog through one callback.
 */
package com.velnenor.voiceballoonphoto.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.velnenor.voiceballoonphoto.R;

/**
 * DialogFragment for building Dialog with information for "Editor" feature
 */
public class RotatableEditorAddedDialogFragment extends RotatableDialogFragmentBase {

    /**
     * Binds the base builder to a new instance of this fragment; the setDialogId override only
     * narrows the return type, since the id does not change the content.
     */
    public static class Builder extends RotatableDialogFragmentBase.Builder {
        public Builder() {
            super(new RotatableEditorAddedDialogFragment());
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
        public RotatableEditorAddedDialogFragment create() {
            return (RotatableEditorAddedDialogFragment)super.create();
        }
    }

    /**
     * callback interface for this DialogFragment
     *
     */
    public interface RotatableEditorAddedDialogCallback {
        void onCloseEditorAddedDialog(RotatableEditorAddedDialogFragment dialog);

        void onCreateEditorAddedDialogFragment(RotatableEditorAddedDialogFragment dialog);
    }


    private RotatableEditorAddedDialogCallback mCallback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initDialog(getArguments());
        // There is no id check here, so every id gets this content.
        createEditorAddedDialog();
        super.onCreateDialog(savedInstanceState);
        return mDialog;
    }

    private void createEditorAddedDialog() {
        mBuilder.setTitle(R.string.voice_photo_dialog_editor_added_title_txt)
                .setPositiveButton(R.string.voice_photo_dialog_ok_txt, mClickListener);
        setEditorAddedLayout();
        // An outside touch does not cancel this dialog, so the user closes it with OK.
        setCancelableOnTouchOutside(false);
    }

    private void setEditorAddedLayout() {
        LayoutInflater inflater
                = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mBuilder.setView(inflater.inflate(R.layout.editor_added_dialog, null));
    }

    @Override
    void setCallback() {
        if (!(getActivity() instanceof RotatableEditorAddedDialogCallback)) {
            throw new IllegalStateException("user of this dialog fragment should implement callback");
        }
        mCallback = (RotatableEditorAddedDialogCallback)getActivity();
    }

    @Override
    void onPositiveButtonClicked() {
        // OK and cancel both map to onCloseEditorAddedDialog, so the activity handles closing in
        // one place.
        mCallback.onCloseEditorAddedDialog(this);
    }

    @Override
    void onNegativeButtonClicked() {
        // This method is unnecessary because ButtonNegative doesn't exist
    }

    @Override
    void onCreateDialogFragment() {
        mCallback.onCreateEditorAddedDialogFragment(this);
    }

    @Override
    void onCancel() {
        // Same callback as the OK button, so a dismissal without pressing OK is treated as
        // closing.
        mCallback.onCloseEditorAddedDialog(this);
    }
}
