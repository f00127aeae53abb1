/*
 * Offers to open a questionnaire and reports the choice, the closing and the creation to the
 * hosting activity through RotatableSurveyDialogCallback. Two dialog ids build the same title,
 * buttons and layout, and differ only in whether an outside touch may close the dialog.
 * onCreateDialog reads the id from the arguments, fills the inherited builder, then lets the
 * rotatable base create mDialog.
 */
package com.velnenor.voiceballoonphoto.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.velnenor.voiceballoonphoto.R;

/**
 * DialogFragment for building Dialog with information for questionnaire
 */
public class RotatableSurveyDialogFragment extends RotatableDialogFragmentBase {

    /**
     * Binds the base builder to a new instance of this fragment; the overrides only narrow return
     * types for chaining.
     */
    public static class Builder extends RotatableDialogFragmentBase.Builder {
        public Builder() {
            super(new RotatableSurveyDialogFragment());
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
        public RotatableSurveyDialogFragment create() {
            return (RotatableSurveyDialogFragment)super.create();
        }
    }

    /**
     * callback interface for this DialogFragment
     *
     */
    public interface RotatableSurveyDialogCallback {
        void onClickGoToSurvey(RotatableSurveyDialogFragment dialog);

        void onCloseSurveyDialog(RotatableSurveyDialogFragment dialog);

        void onCreateSurveyDialogFragment(RotatableSurveyDialogFragment dialog);
    }

    private RotatableSurveyDialogCallback mCallback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initDialog(getArguments());
        switch (mDialogId) {
            // The first-launch id passes true, which blocks closing by outside touch; the settings
            // id passes false and leaves that setting untouched here.
            case DialogIds.DIALOG_ID_GO_TO_SURVEY_FOR_FIRST_LAUNCH:
                createSurveyDialog(true);
                break;
            case DialogIds.DIALOG_ID_GO_TO_SURVEY_FOR_FROM_SETTING:
                createSurveyDialog(false);
                break;
            default:
                break;
        }
        // The builder must be filled before this call, because the base creates mDialog here; an
        // unrecognised id reaches it empty.
        super.onCreateDialog(savedInstanceState);
        return mDialog;
    }

    private void createSurveyDialog(boolean isFirstLaunch) {
        mBuilder.setTitle(R.string.voice_photo_dialog_survey_title_txt)
                    .setPositiveButton(R.string.voice_photo_dialog_survey_ok_txt, mClickListener)
                    .setNegativeButton(R.string.voice_photo_dialog_survey_ng_txt, mClickListener);
        setSurveyLayout();
      // Only the first-launch variant changes the outside-touch behaviour; for the settings id, no
      // call is made.
      if (isFirstLaunch) {
            setCancelableOnTouchOutside(false);
        }
    }

    private void setSurveyLayout() {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mBuilder.setView(inflater.inflate(R.layout.survay_dialog, null));
    }

    @Override
    void setCallback() {
        if (!(getActivity() instanceof RotatableSurveyDialogCallback)) {
            throw new IllegalStateException("user of this dialog fragment should implement callback");
        }
        mCallback = (RotatableSurveyDialogCallback)getActivity();
    }

    @Override
    void onPositiveButtonClicked() {
        // The positive button opens the survey; the negative button and a cancel both map to
        // onCloseSurveyDialog, so declining and dismissing are handled alike.
        mCallback.onClickGoToSurvey(this);
    }

    @Override
    void onNegativeButtonClicked() {
        mCallback.onCloseSurveyDialog(this);
    }

    @Override
    void onCreateDialogFragment() {
        mCallback.onCreateSurveyDialogFragment(this);
    }

    @Override
    void onCancel() {
        mCallback.onCloseSurveyDialog(this);
    }
}
