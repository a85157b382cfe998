/*
 * Checks RemoteProcess.onMobileAppCreate: it must do nothing for a null app or for a process name
 * other than the package plus ":RemoteBackgroundProcess". For that process it must fill
 * RuntimeContext, create the request processor and its cache directory, and start crash reporting
 * in the background. Methods run in name order so that the static state set by the second test
 * does not yet exist during the first.
 */
package com.yy.mobile.backgroundprocess;

import android.app.Application;
import android.content.Context;

import com.yy.base.env.RuntimeContext;
import com.yy.mobile.http.RequestManager;
import com.yy.yylite.commonbase.hiido.HiidoUtils;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteProcessTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void ignoresOtherProcessesAndNullApp() {
        RemoteProcess.onMobileAppCreate(null, ":RemoteBackgroundProcess");
        RemoteProcess.onMobileAppCreate(app, app.getPackageName() + ":other");
        assertNull(RuntimeContext.sApplicationContext);
        assertNull(RequestManager.instance().getRequestProcessor());
    }

    @Test
    public void setsUpRemoteProcessOnce() throws Exception {
        // commit, not apply, so uid 42 is on disk before setup reads it; the crash log line must
        // then show uid:42.
        app.getSharedPreferences("BackgroundProcessPref", Context.MODE_PRIVATE).edit().putLong("uid", 42).commit();
        RemoteProcess.onMobileAppCreate(app, app.getPackageName() + ":RemoteBackgroundProcess");

        assertSame(app, RuntimeContext.sApplicationContext);
        assertEquals(app.getPackageName(), RuntimeContext.sAppid);
        assertNotNull(RequestManager.instance().getRequestProcessor());
        // The cache path is expected to be "yyhigo/remoteprocess/http" under the app's cache dir.
        assertTrue(new File(app.getCacheDir(), "yyhigo/remoteprocess/http").isDirectory());
        // Crash reporting starts asynchronously, so the log is polled for up to about 10 seconds
        // (1000 tries of 10 ms).
        for (int i = 0; i < 1000 && ShadowLog.getLogsForTag("CrashSdkHelper").isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals("initCrashSdk appId:" + app.getPackageName() + " uid:42 enable:true hdid:" + HiidoUtils.getHdid(),
                ShadowLog.getLogsForTag("CrashSdkHelper").get(0).msg);

        // After setup, sAppid is cleared and a further call must not set it again.
        RuntimeContext.sAppid = null;
        RemoteProcess.onMobileAppCreate(app, ":RemoteBackgroundProcess");
        assertNull(RuntimeContext.sAppid);
    }
}
