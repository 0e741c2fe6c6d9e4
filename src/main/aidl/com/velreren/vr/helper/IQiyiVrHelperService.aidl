package com.velreren.vr.helper;

import com.velreren.vr.helper.IQiyiVrHelperServiceListener;

// Binder contract of the device's VR helper service.
interface IQiyiVrHelperService {
    void registerListener(IQiyiVrHelperServiceListener listener);
    void unRegisterListener(IQiyiVrHelperServiceListener listener);
    void startGetHeadRotation(int mode);
    void stopGetHeadRotation();
}
