/*
 * Base class for fragments that show an AlertDialog. Its nested Builder puts the dialog id into an
 * argument Bundle and attaches that Bundle to the fragment. A subclass's initDialog call reads the
 * id back, runs setCallback, builds the button listener and makes sure an AlertDialog.Builder
 * exists. onCreateDialog then calls onCreateDialogFragment and builds the dialog from mBuilder, so
 * mBuilder must be non-null by the time that hook returns; calling initDialog inside the hook
 * achieves this.
 */
package com.velnenor.voiceballoonphoto.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A base class of a dialogfragment displaying a dialog.<br>
 */
public abstract class DialogFragmentBase extends DialogFragment {
    public static final String BUNDLE_KEY_DIALOG_ID = "bundle_key_dialog_id";
    private Context mContext;
    protected AlertDialog.Builder mBuilder;
    protected int mDialogId;
    protected DialogInterface.OnClickListener mClickListener;
    private boolean mCancelableOnTouchOutside = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the application context rather than the activity, so getContext returns null until
        // onAttach has run.
        mContext = activity.getApplicationContext();
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    public int getDialogId() {
        return mDialogId;
    }

    public static class Builder {
        protected Bundle mArgs;
        private DialogFragmentBase mFragment;

        public Builder(DialogFragmentBase fragment) {
            mFragment = fragment;
            mArgs = new Bundle();
        }

        public Builder setDialogId(int dialogId) {
            mArgs.putInt(BUNDLE_KEY_DIALOG_ID, dialogId);
            return this;
        }

        public DialogFragmentBase create() {
            mFragment.setArguments(mArgs);
            return mFragment;
        }
    }

    protected void initDialog(Bundle args) {
        // When the key is absent, mDialogId keeps its current value, which is 0 for a fresh
        // fragment.
        if (args.containsKey(BUNDLE_KEY_DIALOG_ID)) {
            mDialogId = args.getInt(BUNDLE_KEY_DIALOG_ID);
        }
        // Subclass callbacks are set before the click listener is created.
        setCallback();
        mClickListener = setupClickListener();

        // A builder already assigned by a subclass is kept rather than replaced.
        if (mBuilder == null) {
            mBuilder = new AlertDialog.Builder(getActivity());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        onCreateDialogFragment();
        AlertDialog dialog = mBuilder.create();
        // This is true unless setCancelableOnTouchOutside(false) is called before the dialog is
        // created.
        dialog.setCanceledOnTouchOutside(mCancelableOnTouchOutside);
        return dialog;
    }

    protected DialogInterface.OnClickListener setupClickListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clicks on the neutral button or on list items fall through and are ignored.
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    onPositiveButtonClicked();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    onNegativeButtonClicked();
                    break;
                default:
                    break;
                }
            }
        };
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Dismissal by back or an outside touch is routed to the subclass's no-argument hook.
        onCancel();
    }

    protected void setCancelableOnTouchOutside(boolean isCancelable) {
        mCancelableOnTouchOutside = isCancelable;
    }

    /**
     * These hooks have package access, so only subclasses in this package can implement them.
     */
    abstract void setCallback();

    abstract void onCreateDialogFragment();

    abstract void onPositiveButtonClicked();

    abstract void onNegativeButtonClicked();

    abstract void onCancel();

    /**
     * A base interface for callback objects which are given to base class.
     */
    interface DialogFlagmentCalbacks {
    }
}
