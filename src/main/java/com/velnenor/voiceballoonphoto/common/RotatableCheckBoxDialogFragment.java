/*
 * Builds a yes/no dialog for cancelling an edit, with a check box under the title, and passes
 * every user action to the hosting activity through RotatableCheckBoxDialogCallbacks. A caller
 * sets the dialog id and orientation on the nested Builder, which stores them in the fragment's
 * arguments. onCreateDialog reads them back and fills the inherited AlertDialog builder, then lets
 * the rotatable base create mDialog and set up rotation when the dialog is shown. The check box
 * state is not kept here; each toggle goes straight to the activity.
 */
package com.velnenor.voiceballoonphoto.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import com.velnenor.voiceballoonphoto.R;

/**
 * DialogFragment for building Dialog with CheckBox
 */
public class RotatableCheckBoxDialogFragment extends RotatableDialogFragmentBase {

    /**
     * Gives the base builder a fresh instance of this fragment; the overrides below only narrow
     * return types, so chained calls keep this Builder type.
     */
    public static class Builder extends RotatableDialogFragmentBase.Builder {
        public Builder() {
            super(new RotatableCheckBoxDialogFragment());
        }

        @Override
        public Builder setDialogId(int id) {
            return (Builder)super.setDialogId(id);
        }

        @Override
        public Builder setOrientation(int orientation) {
            // Stores the orientation in the arguments, where the rotatable base reads it in
            // onCreateDialog; it falls back to landscape when this is never called.
            return (Builder) super.setOrientation(orientation);
        }

        @Override
        public RotatableCheckBoxDialogFragment create() {
            return (RotatableCheckBoxDialogFragment) super.create();
        }
    }

    /**
     * callback interface for this DialogFragment
     *
     */
    public interface RotatableCheckBoxDialogCallbacks {
        void onPositiveButtonClicked(RotatableCheckBoxDialogFragment dialog);

        void onNegativeButtonClicked(RotatableCheckBoxDialogFragment dialog);

        void onCheckBoxChanged(RotatableCheckBoxDialogFragment dialog, boolean isChecked);

        void onCancel(RotatableCheckBoxDialogFragment dialog);

        void onCreateCheckBoxDialogFragment(RotatableCheckBoxDialogFragment dialog);
    }

    /**
     * Assigned only in setCallback; every forwarding method below dereferences it.
     */
    private RotatableCheckBoxDialogCallbacks mCallback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are read first because the switch depends on mDialogId; any id other than
        // DIALOG_ID_CANCEL_EDIT leaves the builder without a title, buttons or view from this
        // class.
        initDialog(getArguments());
        switch (mDialogId) {
            case DialogIds.DIALOG_ID_CANCEL_EDIT:
                createCancelEditDialog();
                break;
            default:
                break;
        }
        // Content must already be on mBuilder, because the base creates mDialog during this call;
        // the base returns that same mDialog, which is what this method returns.
        super.onCreateDialog(savedInstanceState);
        return mDialog;
    }

    private void createCancelEditDialog() {
        mBuilder.setTitle(R.string.voice_photo_editor_dialog_cancel_edit_title_txt)
                .setPositiveButton(R.string.voice_photo_dialog_yes_txt, mClickListener)
                .setNegativeButton(R.string.voice_photo_dialog_no_txt, mClickListener);
        setCheckBoxLayout();
    }

    private void setCheckBoxLayout() {
        LayoutInflater inflater
                = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView view = (ScrollView)inflater.inflate(R.layout.edit_cancel_dialog, null);
        CheckBox checkBox = (CheckBox)view.findViewById(R.id.edit_cancel_checkbox);
        // The unchecked state is set before the listener is attached, so this initial value never
        // reaches onCheckBoxChanged.
        checkBox.setChecked(false);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onCheckBoxChanged(isChecked);
            }
        });

        mBuilder.setView(view);
    }

    @Override
    void setCallback() {
        // Throws IllegalStateException when the activity does not implement the callback
        // interface, so a wrong host is caught here rather than at a button press.
        if (!(getActivity() instanceof RotatableCheckBoxDialogCallbacks)) {
            throw new IllegalStateException("user of this dialog fragment should implement callback");
        }
        mCallback = (RotatableCheckBoxDialogCallbacks)getActivity();
    }

    void onCheckBoxChanged(boolean isChecked) {
        mCallback.onCheckBoxChanged(this, isChecked);
    }

    @Override
    void onPositiveButtonClicked() {
        mCallback.onPositiveButtonClicked(this);
    }

    @Override
    void onNegativeButtonClicked() {
        mCallback.onNegativeButtonClicked(this);
    }

    @Override
    void onCreateDialogFragment() {
        mCallback.onCreateCheckBoxDialogFragment(this);
    }

    @Override
    void onCancel() {
        mCallback.onCancel(this);
    }
}
