/*
 * Robolectric tests of the network layer against TestEnv's local server. They cover tenant setup
 * with a fallback to local data, environment and language lists, biz login variants, renewal of
 * portal and biz tokens, sound and file transfers, and H5 package updates. Every test starts with
 * TestEnv.signIn or startServer, which clear shared RunningObj state and the server's down flag.
 * Suspend APIs run inside runBlocking, and work done through callbacks or in the background is
 * awaited with waitFor.
 */
package cn.com.garrolix.oneapps.common.network

import android.os.Handler
import android.os.Looper
import cn.com.garrolix.oneapps.TestEnv
import cn.com.garrolix.oneapps.common.appconfig.AppConfigManager
import cn.com.garrolix.oneapps.common.network.api.ApiConstants
import cn.com.garrolix.oneapps.common.network.api.GarrolixApi
import cn.com.garrolix.oneapps.common.network.api.manager.PortalApiManager
import cn.com.garrolix.oneapps.common.network.model.RunningObj
import cn.com.garrolix.oneapps.common.network.token.TokenManager
import cn.com.garrolix.oneapps.common.network.upload.UploadItem
import cn.com.garrolix.oneapps.common.sharedpreferences.AppSP
import cn.com.garrolix.oneapps.common.util.PathUtils
import cn.com.garrolix.oneapps.corp.CorpService
import cn.com.garrolix.oneapps.stubserver.StubServer
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkLayerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Polls until the condition holds. Each round idles the main looper so posted callbacks run,
     * then sleeps 50 ms so worker threads can move on. It fails with "timed out" once 10 s have
     * passed.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun tenantInitialisesFromServerAndFallsBackToLocalData() = runBlocking {
        TestEnv.startServer()
        // The first initialize reaches the server and fills RunningObj and AppConfigManager.
        CorpService(app).initialize(TestEnv.TENANT)
        assertEquals(TestEnv.TENANT_NAME, RunningObj.corp.name)
        assertEquals(TestEnv.ENV_DEFAULT, RunningObj.environment.environmentId)
        assertEquals("true", AppConfigManager.getConfig().isOfflineEnable)

        // The state the first pass filled is cleared, so the local path has to restore it by
        // itself.
        RunningObj.corp = null
        RunningObj.environment = null
        // StubServer.down is static, so it stays set until the next startServer resets it.
        StubServer.down = true
        try {
            CorpService(app).initialize(TestEnv.TENANT)
            fail()
        } catch (e: Exception) {
            // initializeByLocal has to restore the same tenant name and environment without the
            // server.
            CorpService(app).initializeByLocal()
        }
        assertEquals(TestEnv.TENANT_NAME, RunningObj.corp.name)
        assertEquals(TestEnv.ENV_DEFAULT, RunningObj.environment.environmentId)
    }

    @Test
    fun environmentsIntroductionAndLanguages() = runBlocking {
        TestEnv.signIn()
        val environments = GarrolixApi.getEnvironmentList()
        // The environments come in the server's order, and index 1 is crm, which has loginType 2.
        assertEquals(listOf("prod", "crm", "mfa"), environments.map { it.environmentId })
        assertEquals(2, environments[1].loginType)
        // The introduction comes back as a hash-route path, not a full URL.
        assertEquals("/#/introduction", GarrolixApi.getProductIntroduction())
        assertEquals(listOf("zh-CN", "en-US"), GarrolixApi.getLanguageList().map { it.code })
    }

    @Test
    fun bizLoginRightAndWrongPasswordCrmAndMfa() = runBlocking {
        TestEnv.signIn()
        assertEquals(TestEnv.USER_REAL_NAME, RunningObj.user.realName)
        try {
            GarrolixApi.login(TestEnv.USER, "wrong", null)
            fail()
        } catch (e: Exception) {
            // The server's error message becomes the exception message.
            assertEquals("用户名或密码错误", e.message)
        }
        // CRM: login through the environment's tokenEndpoint, user info on the versioned CRM path
        TestEnv.signIn(TestEnv.ENV_CRM, TestEnv.USER2, TestEnv.PASSWORD2)
        assertEquals("李四", RunningObj.user.realName)
        // MFA: signIn asks api/mfa/factor for the code; without it the server refuses
        TestEnv.signIn(TestEnv.ENV_MFA, TestEnv.USER, TestEnv.PASSWORD)
        try {
            // Even after a sign-in that succeeded with a code, a login without one is refused.
            GarrolixApi.login(TestEnv.USER, TestEnv.PASSWORD, null)
            fail()
        } catch (e: Exception) {
            assertEquals("验证码错误", e.message)
        }
    }

    @Test
    fun portalTokenIsRenewedAfter401() = runBlocking {
        TestEnv.startServer()
        CorpService(app).initialize(TestEnv.TENANT)
        // The server's tokens are made invalid, so the next portal call gets a 401. Getting all 3
        // environments back shows the token was renewed and the call retried.
        TestEnv.server.expireTokens()
        assertEquals(3, GarrolixApi.getEnvironmentList().size)

        TestEnv.server.expireTokens()
        // The token is read before the call, so a changed value afterwards proves a renewal took
        // place.
        val expired = TokenManager.getPortalAccessToken()
        // retried once after the renewal
        assertEquals(
            "1.0.0",
            PortalApiManager.getAppUpdateInfo("1.0.0", ApiConstants.CLIENT_TYPE_APK, TestEnv.APP_ID)!!.versionName
        )
        assertNotEquals(expired, TokenManager.getPortalAccessToken())
    }

    @Test
    fun bizTokenIsRefreshedWhenExpiredAndOnSchedule() {
        TestEnv.signIn()
        val first = TokenManager.getBizAccessToken()
        // An expiry one hour in the past makes the next check refresh the token.
        AppSP.setBizAccessTokenExpiresTimeStamp(System.currentTimeMillis() - 3_600_000)
        // The token is read right after this call, so this form of the check is expected to finish
        // its refresh before it returns.
        TokenManager.checkBizTokenExpires(this)
        val second = TokenManager.getBizAccessToken()
        assertNotEquals(first, second)
        // The server accepts the new token: user info still resolves even with an empty password.
        runBlocking { assertEquals(TestEnv.USER, GarrolixApi.getUserInfo(TestEnv.USER, "", null).userName) }

        TokenManager.startRefreshBizToken(Handler(Looper.getMainLooper()))
        // Idling 50 minutes of looper time fires the refresh scheduled on the main-looper handler.
        // waitFor then allows up to 10 s for the new token to arrive.
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MINUTES)
        waitFor { TokenManager.getBizAccessToken() != second }
    }

    @Test
    fun bizTokenCallbackRunsForEveryCallerAfterOneRefresh() {
        TestEnv.signIn()
        // Both callers and the waiter thread pass this same object, which checkBizTokenExpires
        // synchronizes on.
        val lock = Any()
        AppSP.setBizAccessTokenExpiresTimeStamp(System.currentTimeMillis() - 3_600_000)
        // two callers before the first refresh is back: one refresh, and both go on with its token
        val seen = mutableListOf<String?>()
        TokenManager.checkBizTokenExpires(lock) { seen.add(TokenManager.getBizAccessToken()) }
        TokenManager.checkBizTokenExpires(lock) { seen.add(TokenManager.getBizAccessToken()) }
        waitFor { seen.size == 2 }
        assertEquals(seen[0], seen[1])

        // a caller that waited on the lock while the token was refreshed goes on too
        AppSP.setBizAccessTokenExpiresTimeStamp(System.currentTimeMillis() - 3_600_000)
        var ran = false
        val waiter = Thread { TokenManager.checkBizTokenExpires(lock) { ran = true } }
        // While the test holds the lock, the waiter sits BLOCKED inside checkBizTokenExpires.
        // Meanwhile the expiry moves from an hour ago to now, as a refresh by another holder
        // would. Once the lock is released, the waiter still has to run its callback.
        synchronized(lock) {
            waiter.start()
            while (waiter.state != Thread.State.BLOCKED) Thread.sleep(5)
            AppSP.setBizAccessTokenExpiresTimeStamp(System.currentTimeMillis())
        }
        // join makes the waiter's write to ran visible to this thread before the assert.
        waiter.join()
        assertTrue(ran)
    }

    @Test
    fun notificationSoundsAreDownloadedIntoJPushSoundFolder() {
        TestEnv.signIn()
        // The sound file is written after this call returns, hence the waitFor that follows.
        GarrolixApi.getNotificationSounds()
        val sound = File(app.filesDir, PathUtils.getJPushSoundRelativeDir() + "order.wav")
        waitFor { sound.exists() }
        // 46 bytes is the size of the server's order.wav file. The stored sound time comes from
        // the server's data.
        assertEquals(46, sound.length())
        assertEquals("2024-05-01 10:00:00", AppSP.getJPushSoundTime())
    }

    @Test
    fun fileUploadedWithUploadPortalFilesComesBack() {
        TestEnv.signIn()
        // Non-ASCII text checks that the content comes back unchanged after upload and download.
        val file = File(app.cacheDir, "note.txt").apply { writeText("你好, upload") }
        val response = PortalApiManager.uploadPortalFiles(listOf(UploadItem("note.txt", file)))
        assertEquals("note.txt", response.fileName)
        // The id from the upload response is the key that downloadFile uses to fetch the same file
        // back.
        val copy = GarrolixApi.downloadFile(response.id, File(app.cacheDir, "copy.txt"))
        assertEquals("你好, upload", copy.readText())
    }

    @Test
    fun crmAndOfflineH5PackagesAreDownloadedAndUnpacked() = runBlocking {
        TestEnv.signIn(TestEnv.ENV_CRM, TestEnv.USER, TestEnv.PASSWORD)
        // A newer CRM H5 version comes back as a string. The null at the end shows that, once
        // installed, the same version no longer counts as an update.
        val version = GarrolixApi.checkCrmH5Update()!!
        assertEquals("2.0.1", version)
        // returning true cancels: nothing is unpacked
        GarrolixApi.downloadCrmH5(version) { _, _ -> true }
        assertTrue(!File(PathUtils.getCrmH5Dir(app), "index.html").exists())
        var last = 0
        // The progress callback gets a percentage and returns whether to cancel. The last value it
        // gets must reach 100.
        GarrolixApi.downloadCrmH5(version) { percent, _ -> last = percent; false }
        assertEquals(100, last)
        assertTrue(File(PathUtils.getCrmH5Dir(app), "js/app.js").exists())
        assertNull(GarrolixApi.checkCrmH5Update())

        // The index file is read right after this call, so the download and unpacking finish
        // within it, and the stored offline version is updated too.
        GarrolixApi.checkOfflineH5Update()
        assertEquals("<html><body>offline 1.0.1</body></html>", File(PathUtils.getOfflineH5Dir(app), "index.html").readText())
        assertEquals("1.0.1", AppSP.getOfflineH5Version())
    }
}
