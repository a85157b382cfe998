// Stand-in for the crash-report SDK, which can't be had here: it only logs what it was given.
package com.yy.yylite.crash;

import android.content.Context;
import android.util.Log;

public class CrashSdkHelper {
    public static final CrashSdkHelper INSTANCE = new CrashSdkHelper();

    public void initCrashSdk(Context context, String appId, long uid, boolean enable, String hdid) {
        Log.i("CrashSdkHelper", "initCrashSdk appId:" + appId + " uid:" + uid + " enable:" + enable + " hdid:" + hdid);
    }
}
