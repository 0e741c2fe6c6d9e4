package com.velreren.stubs;

import android.content.res.AssetManager;

import com.velreren.qiyivrsdkcore.AndroidPlugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * Stand-in for the SDK's native core (the library QiyuXRCore), which cannot be had here: a
 * Robolectric shadow of AndroidPlugin, registered in robolectric.properties, that takes the place of
 * its native methods, keeps what it was last handed and prints one line a call. The class's
 * System.loadLibrary call is already a no-op under Robolectric's instrumentation.
 */
@Implements(AndroidPlugin.class)
public class NativeCoreShadow {
    public static AssetManager assetManager;
    public static int recenterCount;
    public static float[] boundaryPoints;
    public static int boundaryType;
    public static int ipd;

    @Implementation
    protected void setNativeAssetManager(AssetManager manager) {
        assetManager = manager;
        System.out.println("native core: setNativeAssetManager " + manager);
    }

    @Implementation
    protected static void sxrRecenter() {
        recenterCount++;
        System.out.println("native core: sxrRecenter #" + recenterCount);
    }

    @Implementation
    protected static void updateBoundaryPoints(float[] arr) {
        boundaryPoints = arr;
        System.out.println("native core: updateBoundaryPoints " + arr.length + " floats, first "
                + Arrays.toString(Arrays.copyOf(arr, Math.min(3, arr.length))));
    }

    @Implementation
    protected static void onBoundaryChanged(int num) {
        boundaryType = num;
        System.out.println("native core: onBoundaryChanged " + num);
    }

    @Implementation
    protected static void onIPDChanged(int ipdValue) {
        ipd = ipdValue;
        System.out.println("native core: onIPDChanged " + ipdValue);
    }
}
