/*
 * When Application creation happens inside the remote background process, sets up that process's
 * base environment once. Setup covers the context holder, the HTTP request manager with its own
 * directory, and the crash SDK, which starts on a worker thread. The process name must be either
 * the bare suffix or the package name followed by it; any other name leaves everything untouched.
 * The crash SDK receives a uid read from the background-process preferences.
 */
package com.yy.mobile.backgroundprocess;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.yy.base.env.RuntimeContext;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.StringUtils;
import com.yy.mobile.backgroundprocess.Util.sharedpref.BackgroundProcessPref;
import com.yy.mobile.http.RequestManager;
import com.yy.yylite.commonbase.hiido.HiidoUtils;
import com.yy.yylite.crash.CrashSdkHelper;

import java.io.File;
import java.util.UUID;

public class RemoteProcess {
    private static final String REMOTE_PROCESS_NAME = ":RemoteBackgroundProcess";
    private static volatile boolean sInited = false;

    public static void onMobileAppCreate(Application app, String processName) {
        if (isRemoteProcess(app, processName)) {
            Log.d("RemoteProcess", "initBaseEnv");
            initBaseEnv(app);
        }
    }

    /**
     * Matches either form of the process name; for package com.example the full form is
     * com.example:RemoteBackgroundProcess. A null application is never treated as the remote
     * process.
     */
    private static boolean isRemoteProcess(Application app, String processName) {
        if (app == null) {
            return false;
        }

        if (StringUtils.equal(REMOTE_PROCESS_NAME, processName)) {
            return true;
        }

        String fullName = app.getPackageName();
        if (fullName != null) {
            fullName += REMOTE_PROCESS_NAME;
        }

        if (StringUtils.equal(processName, fullName)) {
            return true;
        }

        return false;
    }

    /**
     * The flag is set before any setup step runs, so later calls return at once even if a step
     * below throws.
     */
    static void initBaseEnv(Context context) {
        if (sInited) {
            return;
        }

        sInited = true;

        // ContextManager is set up first, ahead of the http and crash setup.
        ContextManager.initialize(context);
        ContextManager.setApplicationContext(context);

        initRequestManager(context);
        initCrashSdk();
        initHiidoStatics();
    }

    private static void initHiidoStatics() {
    }

    private static void initRequestManager(Context context) {
        // Gives this process its own HTTP directory, yyhigo/remoteprocess/http where the separator
        // is a slash.
        RequestManager.instance().init(context, "yyhigo" + File.separator + "remoteprocess/http");
    }

    private static void initCrashSdk() {
        // 在子线程中初始化
        YYTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // RuntimeContext fields and the stored uid are read when the task runs, not when
                // it is queued.
                CrashSdkHelper.INSTANCE.initCrashSdk(
                        RuntimeContext.sApplicationContext,
                        RuntimeContext.sAppid,
                        getUid(),
                        true,
                        HiidoUtils.getHdid());
            }
        });
    }

    private static String getUUID() {
        String uuid = BackgroundProcessPref.instance().getString("uuid", null);
        if (StringUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString().replace("-", "");
            if (!StringUtils.isEmpty(uuid)) {
                BackgroundProcessPref.instance().putString("uuid", uuid);
            }
        }
        return uuid;
    }

    private static long getUid() {
        // Yields -1 when no uid has been stored.
        return BackgroundProcessPref.instance().getLong("uid", -1);
    }

    private static boolean isDevVer() {
        return RuntimeContext.sIsDebuggable || BackgroundProcessPref.instance().getBoolean("devVer", false);
    }
}
