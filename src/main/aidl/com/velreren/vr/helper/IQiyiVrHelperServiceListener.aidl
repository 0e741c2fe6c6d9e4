package com.velreren.vr.helper;

// Head poses from the helper service, as a quaternion.
interface IQiyiVrHelperServiceListener {
    void quansDataEvent(float x, float y, float z, float w);
}
