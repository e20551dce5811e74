/*
 * Tests the start chain from splash through welcome or login to main, against the server started
 * before each test. Its static helpers are shared with other tests. until advances the main looper
 * clock 100 ms per pass for up to 500 passes, nextScreen waits for and consumes the next started
 * activity, and open checks an intent's target before building that activity. clickForToast resets
 * toasts, clicks and returns the first toast that appears. Each test presets state (tenant code in
 * the manifest metadata, privacy consent, environment, offline mode, remembered credentials), and
 * that state decides which screens splash and login lead to.
 */
package cn.com.garrolix.oneapps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.garrolix.oneapps.R;
import cn.com.garrolix.oneapps.TestEnv;
import cn.com.garrolix.oneapps.common.network.model.Environment;
import cn.com.garrolix.oneapps.common.network.model.RunningObj;
import cn.com.garrolix.oneapps.common.sharedpreferences.AppSP;
import cn.com.garrolix.oneapps.common.sharedpreferences.CorpSP;
import cn.com.garrolix.oneapps.common.sharedpreferences.EnvironmentSP;
import cn.com.garrolix.oneapps.common.sharedpreferences.UserPreferences;
import cn.com.garrolix.oneapps.common.util.PathUtils;
import cn.com.garrolix.oneapps.common.util.Utils;
import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 4: the launcher chain Splash → Welcome / Login → Main against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestEnv.startServer();
    }

    /** Runs the main looper (and its clock) until the app starts a screen; returns the screen's intent. */
    public static Intent nextScreen() {
        // Peeking waits without consuming; getNextStartedActivity then removes the intent.
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void until(BooleanSupplier condition) {
        // At most 500 passes, each moving looper time by 100 ms (50 s in all) and sleeping 20 ms
        // of real time so background threads can progress.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked, because BooleanSupplier callers declare no
                // checked exceptions.
                throw new IllegalStateException(e);
            }
        }
        // A final check, so a condition still false after 500 passes fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent, Class<T> expected) throws Exception {
        // Fails at once if the app started a different screen than the test expects.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static Activity launch() throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class), SplashActivity.class);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Clicks, then waits for a toast; returns its text. */
    static String clickForToast(Activity a, int id) {
        // Resetting first stops an earlier toast from ending the wait.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private void setTenantCode() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("TENANT_CODE", TestEnv.TENANT);
    }

    private LoginActivity typeCredentials(Intent intent, String password) throws Exception {
        LoginActivity login = open(intent, LoginActivity.class);
        type(login, R.id.user_name, TestEnv.USER);
        type(login, R.id.password, password);
        return login;
    }

    @Test
    public void firstStartGoesFromWelcomeToLogin() throws Exception {
        launch();
        WelcomeActivity welcome = open(nextScreen(), WelcomeActivity.class);
        // An empty corp id is refused with a toast and no screen starts.
        assertEquals(app.getString(R.string.tips_corp_id_empty), clickForToast(welcome, R.id.btn_next));

        type(welcome, R.id.corp_id, TestEnv.TENANT);
        welcome.findViewById(R.id.btn_next).performClick();
        LoginActivity login = open(nextScreen(), LoginActivity.class);
        // The tenant entered on welcome is stored as the corp id, and login shows its name.
        assertEquals(TestEnv.TENANT, CorpSP.getCorpId(app));
        assertEquals(TestEnv.TENANT_NAME, ((TextView) login.findViewById(R.id.corp_name)).getText().toString());
    }

    @Test
    public void consentThenLoginReachesMainAndNextStartSignsInByItself() throws Exception {
        setTenantCode();
        // before consent the SDKs are not started: JPush answers an alias request with an error
        JPushInterface.setAlias(app, 0, "probe");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UserPreferences.isPushRegistered(app));

        Activity splash = launch();
        Intent toLogin = nextScreen();
        assertEquals(TestEnv.TENANT_NAME, ((TextView) splash.findViewById(R.id.corp_name)).getText().toString());
        LoginActivity login = typeCredentials(toLogin, "wrong");
        // Without consent, login is refused before the credentials are checked, and consent stays
        // unstored.
        assertEquals(app.getString(R.string.tips_privacy_not_agreed), clickForToast(login, R.id.btn_login));
        assertFalse(AppSP.isPrivacyAgreed(app));

        ((CheckBox) login.findViewById(R.id.privacy_agreed)).setChecked(true);
        // With consent, the wrong password reaches the server, whose error shows as a toast, and
        // login stays open; the consent is stored by this attempt.
        assertEquals("用户名或密码错误", clickForToast(login, R.id.btn_login));
        assertFalse(login.isFinishing());
        assertTrue(AppSP.isPrivacyAgreed(app));

        type(login, R.id.password, TestEnv.PASSWORD);
        ((CheckBox) login.findViewById(R.id.remember_password)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();
        open(nextScreen(), MainActivity.class);
        assertEquals(TestEnv.USER_REAL_NAME, RunningObj.user.realName);
        // The password is stored xor-encoded; the test relies on a second xorEncrypt giving back
        // the plain text.
        assertEquals(TestEnv.PASSWORD, Utils.xorEncrypt(UserPreferences.getPassword(app)));
        // the six SDK steps ran when the looper idled after consent (a throwing step fails the idle): JPush is up
        until(() -> UserPreferences.isPushRegistered(app));

        // a next start signs in with the remembered credentials
        RunningObj.user = null;
        launch();
        open(nextScreen(), MainActivity.class);
        assertEquals(TestEnv.USER, RunningObj.user.userName);
    }

    @Test
    public void mfaEnvironmentAsksForAndChecksTheCode() throws Exception {
        setTenantCode();
        // A stored environment with the MFA id makes login show the verify-code field.
        Environment mfa = new Environment();
        mfa.environmentId = TestEnv.ENV_MFA;
        EnvironmentSP.setEnvironment(app, mfa);
        AppSP.setIsChangeEnvironment(app, true);
        AppSP.setPrivacyAgreed(app, true);

        launch();
        LoginActivity login = typeCredentials(nextScreen(), TestEnv.PASSWORD);
        assertEquals(View.VISIBLE, login.findViewById(R.id.verify_code_layout).getVisibility());
        assertEquals(app.getString(R.string.tips_verify_code_empty), clickForToast(login, R.id.btn_login));
        assertEquals(app.getString(R.string.tips_verify_code_sent), clickForToast(login, R.id.btn_get_verify_code));
        // Picks a code sure to differ from the server's: 111111 if the server's is 000000,
        // otherwise 000000.
        type(login, R.id.verify_code, "000000".equals(TestEnv.server.verifyCode(TestEnv.USER)) ? "111111" : "000000");
        assertEquals("验证码错误", clickForToast(login, R.id.btn_login));

        type(login, R.id.verify_code, TestEnv.server.verifyCode(TestEnv.USER));
        login.findViewById(R.id.btn_login).performClick();
        open(nextScreen(), MainActivity.class);
        // After an MFA login the stored timestamp lies later than the current time.
        assertTrue(AppSP.getLastMFALoginTimeStamp() > System.currentTimeMillis());
    }

    @Test
    public void offlineLoginOpensTheOfflinePackage() throws Exception {
        setTenantCode();
        AppSP.setPrivacyAgreed(app, true);
        AppSP.setOfflineModeEnabled(true);
        // The offline package's index.html must exist for the offline login to open it.
        File h5 = new File(PathUtils.getOfflineH5Dir(app), "index.html");
        h5.getParentFile().mkdirs();
        Files.writeString(h5.toPath(), "<html>offline</html>");
        // logged out, credentials kept (as Settings' logout does where offline is enabled)
        UserPreferences.setUsername(app, Utils.xorEncrypt(TestEnv.USER));
        UserPreferences.setPassword(app, Utils.xorEncrypt(TestEnv.PASSWORD));
        UserPreferences.setLogout(app, true);

        launch();
        LoginActivity login = typeCredentials(nextScreen(), "wrong");
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_offline_login).getVisibility());
        // Offline login checks the typed password against the stored one, so a wrong password
        // gives the failed toast.
        assertEquals(app.getString(R.string.tips_offline_login_failed), clickForToast(login, R.id.btn_offline_login));

        type(login, R.id.password, TestEnv.PASSWORD);
        login.findViewById(R.id.btn_offline_login).performClick();
        Intent main = nextScreen();
        // Main is started with is_offline_mode true, and AppSP then records offline mode.
        assertTrue(main.getBooleanExtra("is_offline_mode", false));
        open(main, MainActivity.class);
        assertTrue(AppSP.isOfflineMode());
    }
}
