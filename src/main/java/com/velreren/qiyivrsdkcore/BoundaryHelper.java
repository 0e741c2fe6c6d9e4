/*
 * Mirrors boundary (guard) state from a content provider into one BoundaryData object and pushes
 * the derived boundary points to native code. The constructor registers an observer on the
 * provider's parent URI and then reads settings and data. Later changes under that URI re-run
 * readSetting or readData, depending on the changed path. readSetting must run before readData,
 * because readData consults the visiable_system value that readSetting fetches. Visibility writes
 * go both to private SharedPreferences and to the provider, which lets recoveryBoundaryShow
 * re-apply the stored choice.
 */
package com.velreren.qiyivrsdkcore;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Method;

public class BoundaryHelper {

    /**
     * Fields keep these defaults until the provider is read; AndroidPlugin getters return this
     * live object, so its values change whenever the observer fires.
     */
    public class BoundaryData{
        public int   bType = 1; //custom = 3, otherwise circle
        public float floorLevel = -1.6f;
        /**
         * Width along x, height, depth along z; left unchanged when the provider returns no usable
         * shape.
         */
        public float[] dimensions = new float[]{0f,0f,0f};
        public boolean  visiable = false;
        public float sensitivity = DEFAULT_COLLIDE_THRESHOLD;
        public boolean visiable_system = true;
        public boolean downHeadShow = true;
    }

    private class ServiceContentObserver extends ContentObserver {

        /**
         * A null Handler means onChange runs on whichever thread delivers the notification, not
         * the main thread, which is why readData posts to AndroidPlugin.mainHandler for AT_Unity.
         */
        public ServiceContentObserver () {
            super(null);
        }

        @Override
        public void onChange (boolean selfChange, Uri uri) {
            Log.d(TAG, "onChange selfChange:" + selfChange + " uri:" + uri);
            // Paths are compared instead of whole URIs; a change on any other path under the guard
            // URI is ignored.
            if (uri.getPath().equals(uri_data.getPath())) {
                readData();
            } else if (uri.getPath().equals(uri_setting.getPath())) {
                readSetting();
            }
        }
    }


    public final Uri uri = Uri.parse("content://com.iqiyi.vr.provider/guard");
    public final Uri uri_data = Uri.parse("content://com.iqiyi.vr.provider/guard/5");
    public final Uri uri_setting = Uri.parse("content://com.iqiyi.vr.provider/guard/1");
    public final String TAG = "BoundaryHelper";
    public final String CKEY_IS_BOUNDARY_SHOW = "isBoundaryShow";
    public final String SDK_CONFIG_NAME = "vrsdkconfig";
    private ServiceContentObserver serviceContentObserver = new ServiceContentObserver();
    private Context context;

    private BoundaryData _data = new BoundaryData();
    public BoundaryData getData(){
        return _data;
    }

    public BoundaryHelper(Context context){
        this.context = context;
        // Passing true for descendants makes changes on uri_data and uri_setting, both children of
        // this URI, reach the observer.
        this.context.getContentResolver().registerContentObserver(uri,true,serviceContentObserver);
        // Order matters: readData below checks visiable_system, so settings must be loaded first.
        readSetting();
        readData();
    }

    /**
     * Restores the visibility stored by setVisible (false if never stored) by writing it to the
     * provider only, and only when it differs from the value last read by readSetting.
     */
    public void recoveryBoundaryShow(){
        Log.d(TAG,"recover boundary start.");

    SharedPreferences sp = context.getSharedPreferences(this.SDK_CONFIG_NAME,Context.MODE_PRIVATE);

        if(sp != null)
        {
            boolean b = sp.getBoolean(this.CKEY_IS_BOUNDARY_SHOW, false);
            if(_data.visiable != b){
                Log.d(TAG,"recover boundary set visible:" + b);
                setVisibleInner(b);
            }
        }
    }

    /**
     * Reads a system property through reflection on the hidden SystemProperties class; an empty
     * value, a non-numeric value or any reflection failure yields 0.
     */
    public int getLastWorkingBoundaryShapeMode() {
        int last_shape_mode = 0;
        try{
            Class<?> clzSystemProperties = Class.forName("android.os.SystemProperties");
            //String get(String key)
            Method getMethod = clzSystemProperties.getMethod("get", String.class);
            String value_shape_mode = (String) getMethod.invoke(clzSystemProperties,"persist.sys.boundary.shape.mode");
            if(value_shape_mode.equals(null) == false){
                if(value_shape_mode.equals(""))
                    last_shape_mode = 0;
                else
                    last_shape_mode = (int)Long.parseLong(value_shape_mode);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return last_shape_mode;
    }

    /**
     * Sends the flag as the string "true" or "false" in column appRequestShow; returns true only
     * when the provider reports at least one updated row, and false on any exception.
     */
    private boolean setVisibleInner(boolean b){
        try {
            ContentValues _values = new ContentValues();
            _values.put("appRequestShow",String.valueOf(b));
            int num = context.getContentResolver().update(uri_setting,_values,null,null);
            Log.d(TAG,"setVisible row:" + num);

            if (num > 0) {
                return true;
            } else{
                return false;
            }
        }
        catch(Exception e){
            Log.e(TAG,"setVisibleInner error",e);
        }
        return false;
    }

    public boolean setVisible(boolean b){
        try{
            SharedPreferences sp = context.getSharedPreferences(this.SDK_CONFIG_NAME,Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(this.CKEY_IS_BOUNDARY_SHOW,b);
            // The preference is committed synchronously before the provider write, so the stored
            // value is kept even if the update below fails.
            editor.commit();
        }
        catch (Exception e)
        {
            Log.e(TAG,"setVisible error",e);
        }
        return setVisibleInner(b);
    }

    /**
     * Follows the same update pattern as setVisibleInner, but on column downHeadShow.
     */
    public boolean setDownHeadShow(boolean b){
        try {
            ContentValues _values = new ContentValues();
            _values.put("downHeadShow",String.valueOf(b));
            int num = context.getContentResolver().update(uri_setting,_values,null,null);
            Log.d(TAG,"setDownHeadShow row:" + num);

            if (num > 0) {
                return true;
            } else{
                return false;
            }
        }
        catch(Exception e){
            Log.e(TAG,"setDownHeadShow error",e);
        }
        return false;
    }

    private final float DEFAULT_COLLIDE_THRESHOLD = 0.2f;
    public void readSetting() {
        Log.i(TAG, "readSetting");
        // Only the first row is used, and each column arrives as text that is then parsed; a
        // column absent from the result makes getColumnIndexOrThrow throw, and the catch then
        // skips every column after it.
        try (Cursor cursor = context.getContentResolver().query(uri_setting, new String[]{"appRequestShow", "sensitivity", "systemRequestShow", "downHeadShow"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String str = cursor.getString(cursor.getColumnIndexOrThrow("appRequestShow"));
                if (str != null) {
                    _data.visiable = Boolean.parseBoolean(str);
                    Log.d(TAG, "readSetting visiable:" + _data.visiable);
                }

                str = cursor.getString(cursor.getColumnIndexOrThrow("sensitivity"));
                if (str != null) {
                    // Centres the stored integer on 50: "50" gives 0.2, "100" gives 0.2 + 1.0 *
                    // 0.1 = 0.3, and "0" gives 0.1.
                    _data.sensitivity = DEFAULT_COLLIDE_THRESHOLD + ((Integer.parseInt(str)-50) / 50.0f) * 0.1f;
                } else {
                    _data.sensitivity = DEFAULT_COLLIDE_THRESHOLD;
                }
                Log.d(TAG,"readSetting sensitivity:" + _data.sensitivity);

                str = cursor.getString(cursor.getColumnIndexOrThrow("systemRequestShow"));
                if (str != null) {
                    _data.visiable_system = Boolean.parseBoolean(str);
                    Log.d(TAG, "readSetting visiable_system:" + _data.visiable_system);
                }


                str = cursor.getString(cursor.getColumnIndexOrThrow("downHeadShow"));
                if (str != null) {
                    _data.downHeadShow = Boolean.parseBoolean(str);
                    Log.d(TAG, "readSetting downHeadShow:" + _data.downHeadShow);
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "readSetting error", e);
        }
    }

    /**
     * Refreshes the shape mode, floor level and boundary outline, then, once a row has been read,
     * sends native code a recenter, the outline points and the shape mode, in that order.
     */
    public void readData() {
        Log.i(TAG, "readData");

        _data.bType = getLastWorkingBoundaryShapeMode();

        Log.i(TAG, "readData bType:" + _data.bType);
        try (Cursor cursor = context.getContentResolver().query(uri_data, new String[]{"customizeData", "defaultData", "customizeDepth"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String str = cursor.getString(cursor.getColumnIndexOrThrow("customizeDepth"));
                if (str == null) {
                    _data.floorLevel = -1.6f;
                } else{
                    _data.floorLevel = Float.parseFloat(str);
                }
                Log.i(TAG, "readData floorLevel:" + _data.floorLevel);
                // Stays empty when visiable_system is false or the circle data is absent or lacks
                // four values, so native code then receives zero points while dimensions keep
                // their previous values.
                float[] tmp_arr_boundary = new float[0];
                if(_data.visiable_system) {

                    if(_data.bType == 3)
                    {

                        // Values are space-separated x y z triples; a null column makes split
                        // throw, and the catch below then skips the native update.
                        String boundaryVerticles = cursor.getString(cursor.getColumnIndexOrThrow("customizeData"));
                        String[] arr_customizeData = boundaryVerticles.split(" ");
                        tmp_arr_boundary = new float[arr_customizeData.length];
                        float tmp_x_min = 0,tmp_x_max = 0,tmp_z_min = 0,tmp_z_max = 0;
                        for (int i = 0; i < arr_customizeData.length; i++) {
                            tmp_arr_boundary[i] = Float.parseFloat(arr_customizeData[i]);
                            if (i == 0) {
                                tmp_x_min = tmp_arr_boundary[i];
                                tmp_x_max = tmp_arr_boundary[i];
                            }else if(i==2){
                                tmp_z_min = tmp_arr_boundary[i];
                                tmp_z_max = tmp_arr_boundary[i];
                            }

                            // Indices with i%3 == 0 hold x values and those with (i-2)%3 == 0 hold
                            // z values; y values are not examined. For example, "1 0 2 -1 0 3"
                            // spans x from -1 to 1 and z from 2 to 3, so dimensions become 2, 3,
                            // 1.
                            if(i%3 == 0){
                                if(tmp_arr_boundary[i] > tmp_x_max){
                                    tmp_x_max = tmp_arr_boundary[i];
                                }else if(tmp_arr_boundary[i] < tmp_x_min){
                                    tmp_x_min = tmp_arr_boundary[i];
                                }
                            }else if((i-2)%3 == 0){
                                if(tmp_arr_boundary[i] > tmp_z_max){
                                    tmp_z_max = tmp_arr_boundary[i];
                                }else if(tmp_arr_boundary[i] < tmp_z_min){
                                    tmp_z_min = tmp_arr_boundary[i];
                                }
                            }
                        }
                        _data.dimensions[0] = tmp_x_max - tmp_x_min;
                        _data.dimensions[1] = 3;
                        _data.dimensions[2] = tmp_z_max - tmp_z_min;
                        Log.i(TAG, "readData dimensions xMax:" + tmp_x_max + " xMin:"+ tmp_x_min +  " zMax:" + tmp_z_max + " zMin:" + tmp_z_min);
                    } else {
                        String defaultData = cursor.getString(cursor.getColumnIndexOrThrow("defaultData"));
                        if (defaultData != null) {
                            // Expects exactly four values: index 1 is ignored because the circle
                            // sits at floorLevel instead, and index 3 is the radius.
                            String[] arr_defaultData = defaultData.split(" ");
                            if (arr_defaultData.length == 4) {
                                float centerX = Float.parseFloat(arr_defaultData[0]);
                                float centerY = _data.floorLevel;
                                float centerZ = Float.parseFloat(arr_defaultData[2]);
                                float r = Float.parseFloat(arr_defaultData[3]);
                                tmp_arr_boundary = produceCylinderBoundaryVertex(centerX, centerY, centerZ, r);
                                _data.dimensions[0] = r * 2;
                                _data.dimensions[1] = 3;
                                _data.dimensions[2] = r * 2;
                                Log.i(TAG, "readData dimensions r:" + r);
                            }
                        }
                    }
                }

                // For AT_Unity the three calls are queued together on mainHandler, so they run in
                // order on that handler's thread; points_final exists because the anonymous class
                // may only capture an effectively final variable. Other app types call native code
                // directly on the current thread.
                if(AndroidPlugin.eAppType == AndroidPlugin.EAppType.AT_Unity )
                {
                    final float[] points_final = tmp_arr_boundary;
                    AndroidPlugin.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AndroidPlugin.sxrRecenter();
                            AndroidPlugin.updateBoundaryPoints(points_final);
                            AndroidPlugin.onBoundaryChanged(_data.bType);
                        }
                    });
                }else{
                    AndroidPlugin.sxrRecenter();
                    AndroidPlugin.updateBoundaryPoints(tmp_arr_boundary);
                    AndroidPlugin.onBoundaryChanged(_data.bType);
                }

                Log.i(TAG, "readData points:" + tmp_arr_boundary.length);

                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "readData error", e);
        }

    }


    /**
     * 创建圆型围栏点
     */
    private float[] produceCylinderBoundaryVertex(float positonX, float positonY, float positionZ, float radius) {
        // 200 points of 3 floats each give a 600-element array in x, y, z order, all at height
        // positonY.
        int pointNum = 200;
        float pai = 3.14f;
        float[] positon = new float[pointNum * 3];
        for (int i = 0; i < pointNum; i++) {
            positon[i * 3] = (float) Math.cos(i * 2 * pai / pointNum) * radius + positonX;
            positon[i * 3 + 1] = positonY;
            // z uses the negated sine, so successive points run the opposite way round compared
            // with a plain cos/sin circle.
            positon[i * 3 + 2] = -(float) Math.sin(i * 2 * pai / pointNum) * radius + positionZ;
        }
        return positon;
    }

}
