// Stand-in for the device's sysmon service interface (a device service, not served by any
// registry): the one call the app makes, and a Stub that a local binder carries.
package com.sonyericsson.psm.sysmonservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISysmonService extends IInterface {
    int getThermalLevelForCamera() throws RemoteException;

    abstract class Stub extends Binder implements ISysmonService {
        private static final String DESCRIPTOR = "com.sonyericsson.psm.sysmonservice.ISysmonService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISysmonService asInterface(IBinder binder) {
            // A non-local binder gives null here, whereas an AIDL-generated Stub would wrap it in
            // a Proxy.
            return binder == null ? null : (ISysmonService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
