package com.velnenor.voiceballoonphoto.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.velnenor.voiceballoonphoto.R;
import com.velnenor.voiceballoonphoto.common.RotatableDialogFragmentBase;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private CameraActivity mActivity;

    @Before
    public void setUp() {
        Host.install();
    }

    private void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        mActivity = Host.launch(CameraActivity.class, launcher).get();
    }

    private int shownDialogId() {
        return ((RotatableDialogFragmentBase) mActivity.getFragmentManager()
                .findFragmentByTag("dialog_tag")).getDialogId();
    }

    @Test
    public void cleanInstallShowsTermsWithAcceptDisabledAndControlsDisabled() {
        launch();

        assertEquals(2001, shownDialogId());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertFalse(mActivity.findViewById(R.id.capture).isClickable());
        assertFalse(mActivity.findViewById(R.id.tips_button).isClickable());
    }
}
