package com.velreren.vr.helper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's VR helper service (component com.velreren.vr.helper/.QiyiVrHelperService),
 * which cannot be had here. Its binder keeps the registered listeners; once head rotation is started,
 * sendHeadPose hands each of them the pose that its caller gives.
 */
public class QiyiVrHelperService extends Service {
    private final List<IQiyiVrHelperServiceListener> listeners = new ArrayList<>();
    private boolean started;

    private final IQiyiVrHelperService.Stub binder = new IQiyiVrHelperService.Stub() {
        @Override
        public void registerListener(IQiyiVrHelperServiceListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unRegisterListener(IQiyiVrHelperServiceListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void startGetHeadRotation(int mode) {
            started = true;
        }

        @Override
        public void stopGetHeadRotation() {
            started = false;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void sendHeadPose(float x, float y, float z, float w) throws RemoteException {
        if (!started) {
            return;
        }
        for (IQiyiVrHelperServiceListener listener : listeners) {
            listener.quansDataEvent(x, y, z, w);
        }
    }
}
