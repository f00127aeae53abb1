package com.velnenor.voiceballoonphoto.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Base class for rotatable DialogFragment
 * <p>
 * This class keeps position and size of the DialogFragment window fixed.
 * We pick the inner view from within AlertDialog and calculate position
 * and size of it to make the inner view look as if it rotates.
 * </p><p>
 * In addition to this, touches outside of the inner view are forwarded
 * to the dialog so that cancelable behavior is kept.
 * </p>
 */
public abstract class RotatableDialogFragmentBase extends DialogFragmentBase implements View.OnTouchListener{

    /**
     * Holds a Configuration.ORIENTATION_* value, which onCreateDialog reads back.
     */
    public static final String BUNDLE_KEY_ORIENTATION = "bundle_key_orientation";

    public static class Builder extends DialogFragmentBase.Builder {
        public Builder(DialogFragmentBase dialog) {
            super(dialog);
        }

        @Override
        public RotatableDialogFragmentBase create() {
            return (RotatableDialogFragmentBase)super.create();
        }

        @Override
        public Builder setDialogId(int id) {
            return (Builder)super.setDialogId(id);
        }

        public Builder setOrientation(int orientation) {
            mArgs.putInt(BUNDLE_KEY_ORIENTATION, orientation);
            return this;
        }
    }

    protected AlertDialog mDialog;
    private int mOrientation;

    /**
     * the width in landscape
     */
    protected int mDialogWidthForLand;

    /**
     * the width in portrait
     */
    private int mDialogWidthForPort;

    /**
     * the width the display
     */
    private int mDisplayWidth;

    /**
     * the height of the display
     */
    private int mDisplayHeight;

    /**
     * the y of translation position in landscape
     */
    private int mTranslationYForLand;

    /**
     * the y of translation position in portrait
     */
    private int mTranslationYForPort;

    private Window mWindow;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing key means landscape.
        mOrientation = getArguments().getInt(BUNDLE_KEY_ORIENTATION,
                Configuration.ORIENTATION_LANDSCAPE);
        mDialog = (AlertDialog)super.onCreateDialog(savedInstanceState);
        mWindow = mDialog.getWindow();
        // Sizing waits for onShow because updateLayout does nothing until the dialog is showing.
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                setupDialogRotatable();
                updateLayout();
            }
        });
        return mDialog;
    }

    /**
     * Calculate and set dialog size and inner view position
     */
    void setupDialogRotatable() {
        if (mWindow == null || mDialog == null) {
            return;
        }

        // Touches on the decor go to onTouch, which forwards taps outside the inner view to the
        // dialog.
        ViewGroup decor = (ViewGroup)mWindow.getDecorView();
        decor.setOnTouchListener(this);

        // calculate display size
        Rect displaySize = new Rect();
        mWindow.getWindowManager().getDefaultDisplay().getRectSize(displaySize);
        // Width is always the longer side, whatever the current rotation; 1080x1920 and 1920x1080
        // both give 1920 by 1080, and the portrait shift is then -(1920-1080)/2 = -420.
        if (displaySize.width() > displaySize.height()) {
            mDisplayWidth = displaySize.width();
            mDisplayHeight = displaySize.height();
        } else { // if display is rotated
            mDisplayWidth = displaySize.height();
            mDisplayHeight = displaySize.width();
        }

        // the view is rotated around center of it
        mTranslationYForLand = 0;
        // the view is rotated and translated and placed as if it standed
        mTranslationYForPort = -(mDisplayWidth - mDisplayHeight) / 2;

        // get rate of dialog size and calculate it
        Resources resources = mDialog.getContext().getResources();
        // These resources are read as percentage strings, so "65%" becomes 0.65. Text that
        // parseFloat cannot read throws NumberFormatException.
        String exchane = resources.getString(android.R.dimen.dialog_min_width_major);
        String smallNess = resources.getString(android.R.dimen.dialog_min_width_minor);
        exchane = exchane.replace("%", "");
        smallNess = smallNess.replace("%", "");
        float exchangeRate = Float.parseFloat(exchane)/100;
        float smallNessRate = Float.parseFloat(smallNess)/100;
        // Landscape width scales the long side and portrait width the short one, since the rotated
        // view spans the short side. With 1920x1080 and 0.65, landscape gets 1248.
        mDialogWidthForLand = (int)(mDisplayWidth*exchangeRate);
        mDialogWidthForPort = (int)(mDisplayHeight*smallNessRate);
    }

    // for external
    public void updateLayout(int orientation) {
        // The value is stored even when the dialog is not showing, and it takes effect once onShow
        // calls updateLayout.
        mOrientation = orientation;
        updateLayout();
    }

    private void updateLayout() {
        // Nothing is changed until the dialog is shown; the onShow listener repeats this call.
        if (isShowing()) {
            ViewGroup decor = (ViewGroup)mWindow.getDecorView();
            WindowManager.LayoutParams decorLp =(WindowManager.LayoutParams)decor.getLayoutParams();
            // Child 0 of the decor must carry FrameLayout.LayoutParams, or the cast throws.
            View innerView = decor.getChildAt(0);
            FrameLayout.LayoutParams innerLp = (FrameLayout.LayoutParams)innerView.getLayoutParams();

            innerLp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            innerLp.gravity = Gravity.CENTER;
            decorLp.width = mDisplayWidth;

            // In portrait the window becomes a square of the long side, so the view turned 270
            // degrees fits. Shifting it up by (width - height)/2 moves its centre from width/2 to
            // the display centre at height/2.
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                innerView.setRotation(Constants.DEGREE_270);
                innerView.setTranslationY(mTranslationYForPort);
                innerLp.width = mDialogWidthForPort;
                decorLp.height = mDisplayWidth;
            } else {
                innerView.setRotation(Constants.DEGREE_0);
                innerView.setTranslationY(mTranslationYForLand);
                innerLp.width = mDialogWidthForLand;
                decorLp.height = mDisplayHeight;
            }
            mWindow.getWindowManager().updateViewLayout(decor, decorLp);
            innerView.setLayoutParams(innerLp);
        }
    }

    private boolean isShowing() {
        // Returns false once release has cleared mDialog.
        return mDialog != null ? mDialog.isShowing() : false;
    }

    /**
     * Runs on detach. Afterwards setupDialogRotatable returns early because both references are
     * null.
     */
    private void release() {
        ViewGroup decor = (ViewGroup)mWindow.getDecorView();
        decor.setOnTouchListener(null);
        mDialog = null;
        mWindow = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // we get inner view which is responsible for cancelable behavior
        ViewGroup decor = (ViewGroup) mWindow.getDecorView();
        View inner = decor.getChildAt(0); //0 means dialog view
        Rect cancelBound = new Rect();
        inner.getGlobalVisibleRect(cancelBound);

        // calculate how far the touched point lies outside the inner view
        int outX,outY;
        // Signed distance outside the inner view, in screen pixels. A value of 0 means inside, and
        // then the touch is not forwarded.
        outX = calculateOutValue((int) event.getRawX(), cancelBound.left, cancelBound.right);
        outY = calculateOutValue((int) event.getRawY(), cancelBound.top, cancelBound.bottom);

        if (outX != 0 || outY != 0) {
            // A positive distance gets the decor size added, so the point lands past the decor's
            // far edge, where Dialog.onTouchEvent treats it as outside. For example, right 500 and
            // raw x 600 give 100 plus the width. Negative values already lie before the near edge.
            if (outX > 0) {
                outX += decor.getWidth();
            }
            if (outY > 0) {
                outY += decor.getHeight();
            }
            // dispatch the touch point
            MotionEvent touch = MotionEvent.obtain(event);
            touch.setLocation(outX, outY);
            if (isShowing() && mDialog != null) {
                mDialog.onTouchEvent(touch);
            }
            touch.recycle();
        }
        // Returning false lets the decor still handle the event as usual.
        return false;
    }

    /**
     * A coordinate on an edge counts as inside. With left 100 and right 500, 50 gives -50, 100
     * gives 0 and 600 gives 100.
     */
    private int calculateOutValue(int coord, int left, int right) {
        int retVal = 0;
        if (coord < left) {
            retVal = coord - left;
        } else if (right < coord) {
            retVal = coord - right;
        }
        return retVal;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        release();
        super.onDetach();
    }
}
