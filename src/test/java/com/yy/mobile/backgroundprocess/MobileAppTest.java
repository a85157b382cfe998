/*
 * Under Robolectric the test application is MobileApp, and in the main process its onCreate must
 * set up nothing: the application context and the request processor both stay null.
 */
package com.yy.mobile.backgroundprocess;

import com.yy.base.env.RuntimeContext;
import com.yy.mobile.http.RequestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MobileAppTest {
    @Test
    public void startsMobileAppWithNothingSetUpInTheMainProcess() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MobileApp);
        assertNull(RuntimeContext.sApplicationContext);
        assertNull(RequestManager.instance().getRequestProcessor());
    }
}
