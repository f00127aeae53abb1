/*
 * Tracks the camera's thermal state in two ways. It binds to the sysmon service and, once
 * connected, reads the camera thermal level to record whether the device is already hot. As a
 * BroadcastReceiver, it asks the activity to show the thermal error dialog when the critical-heat
 * action arrives. bindThermalService and unbindThermalService form a pair, and both reset the
 * high-temperature flag.
 */
package com.velnenor.voiceballoonphoto.camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sonyericsson.psm.sysmonservice.ISysmonService;
import com.velnenor.voiceballoonphoto.common.Logger;

/**
 * Receive warnings from the sysmon service or the camera and show them.
 */
public class ThermalAlertReceiver extends BroadcastReceiver {

    public static final String ACTION_CAMERA_HEATED_OVER_CRITICAL =
            "com.sonyericsson.psm.action.CAMERA_HEATED_OVER_CRITICAL";

    private static final String SYSMON_SERVICE =
            "com.sonyericsson.psm.sysmonservice.ISysmonService";

    /**
     * Status codes compared against getThermalLevelForCamera.
     */
    private static final int CAMERA_NORMAL = 600;
    private static final int CAMERA_WARNING = 603;
    private static final int CAMERA_CRITICAL = 604;

    private final Activity mActivity;

    private final ServiceConnection mServiceConnectionSysmon;
    private ISysmonService mSysmonService;

    private boolean mIsBindSysmonService;
    private boolean mIsAlreadyHighTemperature = false;

    /**
     * The level is read once on connection. Any exception from the remote call is logged, and the
     * flag stays false.
     */
    class ServiceConnectionSysmon implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mSysmonService = ISysmonService.Stub.asInterface(service);
            if (mSysmonService != null) {
                try {
                    int status = mSysmonService.getThermalLevelForCamera();
                    checkStartupStatus(status, "sysmon");
                } catch (Exception e) {
                    Logger.e("sysmon ServiceConnection failed." + e);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSysmonService = null;
        }
    }

    private void checkStartupStatus(int status, String serviceName) {
        // The flag is reset first, so only WARNING or CRITICAL leave it true, and unknown codes
        // count as not hot.
        mIsAlreadyHighTemperature = false;

        switch (status) {
            case CAMERA_NORMAL:
                Logger.d("Startup status of service[" + serviceName + "] is NORMAL.");
                break;
            case CAMERA_WARNING:
                Logger.d("Startup status of service[" + serviceName + "] is WARNING.");
                mIsAlreadyHighTemperature = true;
                break;
            case CAMERA_CRITICAL:
                Logger.d("Startup status of service[" + serviceName + "] is CRITICAL.");
                mIsAlreadyHighTemperature = true;
                break;
            default:
                Logger.d("Startup status of service[" + serviceName + "] is unknown.");
                break;
        }
    }

    public ThermalAlertReceiver(Activity activity) {
        mActivity = activity;
        mServiceConnectionSysmon = new ServiceConnectionSysmon();
    }

    public void bindThermalService() {
        mIsAlreadyHighTemperature = false;

        // The intent names the interface's package explicitly. With flags 0, this bind does not
        // create the service.
        mIsBindSysmonService = mActivity.bindService(new Intent(SYSMON_SERVICE)
                .setPackage(ISysmonService.class.getPackage().getName()), mServiceConnectionSysmon, 0);

        if (mIsBindSysmonService) {
            Logger.d("bind sysmon service");
        } else {
            mActivity.unbindService(mServiceConnectionSysmon);
        }
    }

    public void unbindThermalService() {
        mIsAlreadyHighTemperature = false;

        // Unbinds only after a successful bind, so repeated calls do nothing.
        if (mIsBindSysmonService) {
            mIsBindSysmonService = false;
            mActivity.unbindService(mServiceConnectionSysmon);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Other actions are ignored.
        if (ACTION_CAMERA_HEATED_OVER_CRITICAL.equals(action)) {
            ((CameraActivity) mActivity).showThermalErrorDialog();
        }
    }

    /**
     * Stays false until the service connects and reports WARNING or CRITICAL.
     */
    public boolean isAlreadyHighTemperature() {
        return mIsAlreadyHighTemperature;
    }
}
