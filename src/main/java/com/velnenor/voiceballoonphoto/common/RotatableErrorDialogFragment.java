/*
 * Shows one of several error alerts, picked by dialog id, and passes the user's answer, the
 * cancellation and the creation to the hosting activity through RotatableErrorDialogCallbacks.
 * onCreateDialog reads the id from the arguments and maps it to a title and message pair.
 * setErrorDialog then adds the alert icon and a button set chosen per id, before the rotatable
 * base creates mDialog. Every alert built here ignores outside touches, and both the negative
 * button and a cancel report onCancel.
 */
package com.velnenor.voiceballoonphoto.common;

import android.app.Dialog;
import android.os.Bundle;

import com.velnenor.voiceballoonphoto.R;

/**
 * DialogFragment for building Dialog info for error
 */
public class RotatableErrorDialogFragment extends RotatableDialogFragmentBase {

    public static class Builder extends RotatableDialogFragmentBase.Builder {
        public Builder() {
            super(new RotatableErrorDialogFragment());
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
        public RotatableErrorDialogFragment create() {
            return (RotatableErrorDialogFragment)super.create();
        }
    }

    /**
     * callback interface for this DialogFragment
     *
     */
    public interface RotatableErrorDialogCallbacks {
        void onPositiveButtonClicked(RotatableErrorDialogFragment dialog);

        void onCancel(RotatableErrorDialogFragment dialog);

        void onCreateErrorDialogFragment(RotatableErrorDialogFragment dialog);
    }


    private RotatableErrorDialogCallbacks mCallback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initDialog(getArguments());
        // Each recognised id picks a title and message pair; for example, DIALOG_ID_MEMORY_FULL
        // uses the memory title with the full-storage message. An unrecognised id reaches the base
        // with nothing set on the builder from this class.
        switch (mDialogId) {
            case DialogIds.DIALOG_ID_DURING_VOICE_CALL:
                setErrorDialog(R.string.voice_photo_error_message_during_voice_call_title_txt,
                        R.string.voice_photo_error_message_during_voice_call_txt);
                break;
            case DialogIds.DIALOG_ID_MEMORY_FULL:
                setErrorDialog(R.string.voice_photo_dialog_error_memory_title_txt,
                        R.string.voice_photo_dialog_error_memory_ims_full_txt);
                break;
            case DialogIds.DIALOG_ID_TEMPERATURE_REACHED_HIGH:
                setErrorDialog(R.string.voice_photo_error_dialog_title_txt,
                        R.string.voice_photo_error_dialog_high_temp_shut_down_txt);
                break;
            case DialogIds.DIALOG_ID_DEVICE_NOT_AVAILABLE:
                setErrorDialog(R.string.voice_photo_error_dialog_title_txt,
                        R.string.voice_photo_error_device_not_available_txt);
                break;
            case DialogIds.DIALOG_ID_SECURITY_POLICY:
                setErrorDialog(R.string.voice_photo_error_dialog_title_txt,
                        R.string.voice_photo_error_dialog_security_policy_txt);
                break;
            case DialogIds.DIALOG_ID_UNKNOWN_ERROR:
                setErrorDialog(R.string.voice_photo_error_dialog_title_txt,
                        R.string.voice_photo_error_fatal_txt);
                break;
            case DialogIds.DIALOG_ID_RECOGNITION_ERROR:
                setErrorDialog(R.string.voice_photo_error_dialog_title_txt,
                        R.string.voice_photo_error_dialog_recognition_txt);
                break;
            case DialogIds.DIALOG_ID_RECOGNITION_AVAILABLE_ERROR:
                setErrorDialog(R.string.voice_photo_error_dialog_title_txt,
                        R.string.voice_photo_dialog_google_search_not_available_txt);
                break;
            default:
                break;
        }
        super.onCreateDialog(savedInstanceState);
        return mDialog;
    }

    /**
     * Chooses buttons by mDialogId rather than by its parameters, so it relies on initDialog
     * having already set the id.
     */
    private void setErrorDialog(int titleId, int messageId) {
        mBuilder.setTitle(titleId)
                .setMessage(messageId)
                .setIcon(android.R.drawable.ic_dialog_alert);
        switch (mDialogId) {
            // Only the recognition error asks a yes/no question; No is sent on as onCancel through
            // onNegativeButtonClicked.
            case DialogIds.DIALOG_ID_RECOGNITION_ERROR:
                mBuilder.setPositiveButton(R.string.voice_photo_dialog_yes_txt, mClickListener);
                mBuilder.setNegativeButton(R.string.voice_photo_dialog_no_txt, mClickListener);
                break;
            case DialogIds.DIALOG_ID_RECOGNITION_AVAILABLE_ERROR:
            // These three ids get a single OK button. The other ids that reach this method (voice
            // call, device not available, security policy, unknown error) get no button from here.
            case DialogIds.DIALOG_ID_TEMPERATURE_REACHED_HIGH:
            case DialogIds.DIALOG_ID_MEMORY_FULL:
                mBuilder.setPositiveButton(R.string.voice_photo_dialog_ok_txt, mClickListener);
                break;
            default:
                break;
        }
        // This runs for every error id, so no error alert closes on an outside touch.
        setCancelableOnTouchOutside(false);
    }

    @Override
    void setCallback() {
        if (!(getActivity() instanceof RotatableErrorDialogCallbacks)) {
            throw new IllegalStateException("user of this dialog fragment should implement callback");
        }
        mCallback = (RotatableErrorDialogCallbacks)getActivity();
    }

    @Override
    void onPositiveButtonClicked() {
        mCallback.onPositiveButtonClicked(this);
    }

    @Override
    void onNegativeButtonClicked() {
        // The No button exists only for the recognition error, and it is reported the same way as
        // a cancel.
        mCallback.onCancel(this);
    }

    @Override
    void onCreateDialogFragment() {
        mCallback.onCreateErrorDialogFragment(this);
    }

    @Override
    void onCancel() {
        mCallback.onCancel(this);
    }
}
