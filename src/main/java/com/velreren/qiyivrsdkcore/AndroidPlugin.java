/*
 * Bridges an Android activity to a native library. The constructor records the engine type the
 * caller reports, creates a main-thread Handler only for AT_Unity, and wires up the boundary, IPD
 * broadcast and refresh-rate helpers before handing the asset manager to native code. Boundary
 * getters read cached BoundaryHelper data that its content observer keeps current, while
 * BoundaryHelper and SdkReceiver invoke the static native callbacks. The remaining methods wrap
 * system services: launching home, broadcasting a floor setting, querying the top task and reading
 * manifest meta-data.
 */
package com.velreren.qiyivrsdkcore;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

import java.util.List;

public class AndroidPlugin {
    public static final String TAG = "AndroidPlugin";

    static {
        // Loading happens when the class is first initialised, so the static native methods below
        // are bound before any of them is called.
        System.loadLibrary("QiyuXRCore");
    }

    public enum EAppType {
        AT_INVALID(0),
        AT_Unity(1),
        AT_Unreal(2),
        AT_Native(3);
        private int appType;
        private EAppType(int type) {
            this.appType = type;
        }
    }
    /**
     * Static and shared by every instance; BoundaryHelper reads it to decide whether native
     * callbacks run through mainHandler.
     */
    public static EAppType eAppType = EAppType.AT_INVALID;
    /**
     * Stays null unless the app type is AT_Unity; the no-argument Handler binds to the looper of
     * the thread that runs the constructor.
     */
    public static Handler mainHandler = null;
    private Activity activityContext;
    private BoundaryHelper boundaryHelper;
    private SdkReceiver sdkReceiver;

    public native void setNativeAssetManager(AssetManager assetManager);

    public static native void sxrRecenter();

    public static native void updateBoundaryPoints(float[] arr);

    public static native void onBoundaryChanged(int num);

    public static native void onIPDChanged(int ipdValue);

    AndroidPlugin(Activity _context, int appType) {
        Log.d(TAG, "Init");
        // An unknown code leaves eAppType at whatever an earlier construction set, because the
        // field is static.
        switch (appType) {
            case 0: eAppType = EAppType.AT_INVALID; Log.e(TAG,"INVALID appType!");break;
            case 1: eAppType = EAppType.AT_Unity; break;
            case 2: eAppType = EAppType.AT_Unreal;break;
            case 3: eAppType = EAppType.AT_Native;break;
            default: Log.e(TAG, "illegal unknow appType!");
        }

        if (eAppType == EAppType.AT_Unity) {
            // Must be assigned before BoundaryHelper is created below, because its constructor
            // already calls readData, which posts to this handler for AT_Unity.
            mainHandler = new Handler();
        }

        activityContext = _context;
        boundaryHelper = new BoundaryHelper(_context);
        sdkReceiver = new SdkReceiver(_context);
        this.setNativeAssetManager(_context.getAssets());
        fpsManager = new FpsManager(_context);
    }


    // Brings the launcher (home screen) to the front.
    public void sendHomeEvent() {
        Log.d(TAG,"sendHomeEvent");
        Intent homeActivityIntent = new Intent(Intent.ACTION_MAIN);
        homeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        homeActivityIntent.addCategory(Intent.CATEGORY_HOME);
        activityContext.startActivity(homeActivityIntent);
    }

    public void sendFloorOptimize(boolean value){
        Log.d(TAG,"sendFloorOptimize:" + value);
        Intent intent = new Intent("com.qiyu.action.flooroptimize");
        intent.putExtra("on", value);
        activityContext.sendBroadcast(intent);
    }


    /**
     * getRunningTasks(1) asks only for the frontmost task; an empty string comes back when no task
     * or top activity is reported.
     */
    public String getTopActivityPackageName() {
        ActivityManager am = (ActivityManager)activityContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(1);
        if (null != rti && !rti.isEmpty() && null != rti.get(0).topActivity)
            return rti.get(0).topActivity.getPackageName();
        else
            return "";
    }

    /**
     * Returns an empty string when the package has no meta-data bundle or the lookup fails; a
     * missing key yields null from Bundle.getString.
     */
    public String getMetaData(String keyName) {
        PackageManager pm = null;
        ApplicationInfo appInfo = null;
        try {
            pm = activityContext.getApplicationContext()
                    .getPackageManager();
            appInfo = pm.getApplicationInfo(activityContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (appInfo == null || appInfo.metaData == null)
                return "";
            return appInfo.metaData.getString(keyName);
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }
        return "";
    }

    public float getFloorLevel(){
        return boundaryHelper.getData().floorLevel;
    }

    /**
     * dimensions holds the width along x, a fixed height of 3 and the depth along z, as filled by
     * BoundaryHelper.readData.
     */
    public Vector3f getBoundaryDimensions(){
        float[] arr = boundaryHelper.getData().dimensions;
        return new Vector3f(arr[0], arr[1], arr[2]);
    }

    public boolean getBoundaryVisible(){
        return boundaryHelper.getData().visiable;
    }

    /**
     * Also persists the choice so recoveryBoundaryShow can restore it later; true means the
     * provider updated at least one row.
     */
    public boolean setBoundaryVisible(boolean value){
        return boundaryHelper.setVisible(value);
    }

    public  boolean getBoundaryDownHeadShow(){
        return boundaryHelper.getData().downHeadShow;
    }

    public boolean setBoundaryDownHeadShow(boolean value){
       return boundaryHelper.setDownHeadShow(value);
    }

    public boolean getBoundaryConfigured(){
       return boundaryHelper.getData().bType == 3;
    }
    public float getBoundarySensitivity(){
        return boundaryHelper.getData().sensitivity;
    }

    public void recoveryBoundaryShow(){
        boundaryHelper.recoveryBoundaryShow();
    }

    private FpsManager fpsManager;
    public void setDisplayRefreshRate(float fps){
        fpsManager.setFrameRate(fps);
    }
    /**
     * Despite its name, this overload only reads the default display's current refresh rate.
     */
    public float setDisplayRefreshRate(){
        return fpsManager.getFrameRate();
    }
}
