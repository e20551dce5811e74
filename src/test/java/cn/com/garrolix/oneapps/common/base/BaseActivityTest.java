/*
 * Robolectric checks of BaseActivity's exit on a double back press and of its toast for each
 * exception type. The back test sleeps a real 2.1 s, because BaseActivity reads the wall clock. It
 * shows that a press after the window has passed only toasts again, and that this press opens a
 * new window which the next press completes. The exception test maps each network or key error to
 * its string resource, and expects any other exception's message to be shown as it is.
 */
package cn.com.garrolix.oneapps.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.spec.InvalidKeySpecException;

import cn.com.garrolix.oneapps.common.R;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * JUnit makes a new test instance for each method, so each test gets a fresh activity.
     */
    private final BaseActivity activity = Robolectric.setupActivity(BaseActivity.class);

    @Test
    public void backTwiceWithinIntervalFinishes() throws Exception {
        activity.onBackDoublePressed();
        assertEquals(activity.getString(R.string.tips_exit_application), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        Thread.sleep(2100); // BaseActivity reads the real clock
        activity.onBackDoublePressed(); // too late: only toasts again
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        activity.onBackDoublePressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void processExceptionToastsPerType() {
        assertToast(new UnknownHostException(), R.string.tips_error_network_unknown_host);
        // A timeout shows the same message as an unknown host.
        assertToast(new SocketTimeoutException(), R.string.tips_error_network_unknown_host);
        assertToast(new ConnectException(), R.string.tips_error_server_connection);
        assertToast(new InvalidKeySpecException(), R.string.tips_error_public_key);
        activity.processException(new IllegalStateException("boom"));
        assertEquals("boom", ShadowToast.getTextOfLatestToast());
    }

    private void assertToast(Throwable t, int resId) {
        activity.processException(t);
        assertEquals(activity.getString(resId), ShadowToast.getTextOfLatestToast());
    }
}
