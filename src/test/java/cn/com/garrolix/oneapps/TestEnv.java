package cn.com.garrolix.oneapps;

import android.app.Application;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;
import java.io.UncheckedIOException;

import cn.com.garrolix.oneapps.common.network.BaseURL;
import cn.com.garrolix.oneapps.common.network.api.GarrolixApi;
import cn.com.garrolix.oneapps.common.network.model.Environment;
import cn.com.garrolix.oneapps.common.network.model.RunningObj;
import cn.com.garrolix.oneapps.common.network.token.TokenManager;
import cn.com.garrolix.oneapps.common.network.token.TokenModel;
import cn.com.garrolix.oneapps.common.sharedpreferences.AppSP;
import cn.com.garrolix.oneapps.common.sharedpreferences.CorpSP;
import cn.com.garrolix.oneapps.common.sharedpreferences.EnvironmentSP;
import cn.com.garrolix.oneapps.corp.CorpService;
import cn.com.garrolix.oneapps.stubserver.StubServer;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

/**
 * Shared test glue: the stand-in server (stubs/server), the app pointed at it, a signed-in user.
 */
public final class TestEnv {
    /** The data file's tenant, app, users and environments. */
    public static final String TENANT = "garrolix";
    public static final String TENANT_NAME = "Garrolix 移动门户";
    public static final String APP_ID = "oneapps-android";
    public static final String USER = "zhangsan", PASSWORD = "Zs@123456", USER_REAL_NAME = "张三";
    public static final String USER2 = "lisi", PASSWORD2 = "Ls@123456";
    /** Default environment; CRM online (loginType 2); one with enableMFA. */
    public static final String ENV_DEFAULT = "prod", ENV_CRM = "crm", ENV_MFA = "mfa";

    public static StubServer server;

    private TestEnv() {
    }

    /**
     * Starts the server once per JVM and points this test's Application at it (meta-data BASE_URL_AUTH and
     * BASE_URL_API, BaseURL). Also clears RunningObj and resets StubServer.down left by
     * earlier tests: call it first.
     * @return the portal's base URL
     */
    public static String startServer() {
        try {
            server = StubServer.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String url = server.baseUrl();
        Application app = RuntimeEnvironment.getApplication();
        // getApplicationInfo(GET_META_DATA), which AppUtils reads, copies the package manager's own record
        setUrls(Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData, url);
        setUrls(app.getApplicationInfo().metaData, url);
        BaseURL.setAuthURL(url);
        BaseURL.setApiURL(url);
        RunningObj.environment = null;
        RunningObj.corp = null;
        RunningObj.user = null;
        RunningObj.bizToken = null;
        RunningObj.portalToken = null;
        StubServer.down = false;
        // FileProvider keeps its roots statically, and every test has a data folder of its own
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return url;
    }

    private static void setUrls(Bundle metaData, String url) {
        if (metaData != null) {
            metaData.putString("BASE_URL_AUTH", url);
            metaData.putString("BASE_URL_API", url);
        }
    }

    /** signIn(ENV_DEFAULT, USER, PASSWORD) */
    public static void signIn() {
        signIn(ENV_DEFAULT, USER, PASSWORD);
    }

    /**
     * startServer(), then the tenant (CorpSP, CorpService.initialize with the given environment chosen), the
     * biz login through GarrolixApi (with the verify code where the environment has enableMFA), the token saved
     * with TokenManager and the user in RunningObj.user.
     */
    public static void signIn(String environmentId, String userName, String password) {
        startServer();
        Application app = RuntimeEnvironment.getApplication();
        CorpSP.setCorpId(app, TENANT);
        Environment chosen = new Environment();
        chosen.environmentId = environmentId;
        EnvironmentSP.setEnvironment(app, chosen);
        AppSP.setIsChangeEnvironment(app, true);
        await((scope, c) -> new CorpService(app).initialize(TENANT, c));
        String code = null;
        if (Boolean.TRUE.equals(RunningObj.environment.enableMFA)) {
            await((scope, c) -> GarrolixApi.INSTANCE.requestVerifyCode(userName, password, c));
            code = server.verifyCode(userName);
        }
        String verifyCode = code;
        TokenModel token = await((scope, c) -> GarrolixApi.INSTANCE.login(userName, password, verifyCode, c));
        TokenManager.saveBizToken(token);
        RunningObj.user = await((scope, c) -> GarrolixApi.INSTANCE.getUserInfo(userName, password, null, c));
    }

    /** Runs a suspend call from Java, e.g. {@code await((s, c) -> GarrolixApi.INSTANCE.getLanguageList(c))}. */
    public static <T> T await(Function2<? super CoroutineScope, ? super Continuation<? super T>, ?> block) {
        try {
            return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, block);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
