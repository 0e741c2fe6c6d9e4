/*
 * Listens for an IPD-change broadcast and forwards the carried value to native code through
 * AndroidPlugin.onIPDChanged; registration happens in the constructor on the given activity.
 */
package com.velreren.qiyivrsdkcore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class SdkReceiver extends BroadcastReceiver {

    public static  final String TAG = "SdkReceiver";
    private static final String IPD_CHANGED_ACTION = "com.velreren.ipd.changed";

    public SdkReceiver(Activity context){
        // Registering here means that creating the object is enough to start receiving the
        // broadcast.
        context.registerReceiver(this, this.generateIntentFilter());
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.d(TAG,"onReceive:" + action);
        try
        {
            if(IPD_CHANGED_ACTION.equals(action)){
                //notify ipd changed
                int ipd_value = intent.getIntExtra("ipdvalue",64);

                Log.d(TAG,"receive ipd:" + String.valueOf(intent.getExtras()));
                AndroidPlugin.onIPDChanged(ipd_value);
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only the IPD action is added, so this registration delivers no other actions to onReceive.
     */
    public IntentFilter generateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IPD_CHANGED_ACTION);
        return intentFilter;
    }
}
