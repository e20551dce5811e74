/*
 * Tests the settings, languages, developer and environment screens by clicking through them and
 * checking UI text, started intents, toasts, preferences and files. until polls the main looper
 * against a 15-second wall-clock deadline. nextScreen waits for a started activity and consumes
 * it, and open builds and sets up an activity. file writes a sized file, offlineEnabled sets the
 * offline config switch and creates the offline folder, and positive clicks the latest
 * AlertDialog's positive button. Most tests first call TestEnv.signIn or startServer so the
 * screens' network calls get answers.
 */
package cn.com.garrolix.oneapps.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.com.garrolix.oneapps.R
import cn.com.garrolix.oneapps.TestEnv
import cn.com.garrolix.oneapps.common.appconfig.AppConfigManager
import cn.com.garrolix.oneapps.common.network.BaseURL
import cn.com.garrolix.oneapps.common.network.api.ApiConstants
import cn.com.garrolix.oneapps.common.network.model.RunningObj
import cn.com.garrolix.oneapps.common.sharedpreferences.AppSP
import cn.com.garrolix.oneapps.common.sharedpreferences.EnvironmentSP
import cn.com.garrolix.oneapps.common.sharedpreferences.UserPreferences
import cn.com.garrolix.oneapps.common.util.PathUtils
import cn.com.garrolix.oneapps.common.util.Utils
import cn.com.garrolix.oneapps.corp.CorpService
import cn.com.garrolix.oneapps.db.AppMedia
import cn.com.garrolix.oneapps.db.AppMediaHelper
import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Issue 8: settings, languages, app update, developer and environment screens against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun until(condition: () -> Boolean) {
        // Each pass idles the looper and sleeps 20 ms so background threads can post their
        // results.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            // Fails with "timed out" on the first pass after the deadline on which the condition
            // is still false.
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun nextScreen(): Intent {
        // Peeking does not consume the intent; nextStartedActivity then removes it, so the
        // following call sees the next start.
        until { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    /**
     * reified lets callers write open<SettingsActivity>() without passing the class.
     */
    private inline fun <reified T : Activity> open() = Robolectric.buildActivity(T::class.java).setup().get()

    /**
     * performClick returns true only when a click listener is attached, so a view without one
     * fails here.
     */
    private fun click(a: Activity, id: Int) = assertTrue(a.findViewById<android.view.View>(id).performClick())

    /**
     * The file is always named f.bin. mkdirs runs first because the folder may not exist, and size
     * 0 gives an empty file.
     */
    private fun file(dir: File, size: Int) = File(dir, "f.bin").apply { dir.mkdirs(); writeBytes(ByteArray(size)) }

    /** Offline support on or off: the config switch and the downloaded offline package. */
    private fun offlineEnabled(on: Boolean) {
        // The config field is a string, so the boolean is stored as "true" or "false".
        AppConfigManager.getConfig().isOfflineEnable = on.toString()
        // The offline H5 folder is created whether on is true or false.
        File(PathUtils.getOfflineH5Dir(app)).mkdirs()
    }

    private fun positive() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun cacheSizeShowsAndClearingEmptiesFoldersAndMediaStore() {
        TestEnv.startServer()
        offlineEnabled(false)
        // 1 shl 20 is 1048576 bytes and 1 shl 19 is 524288, plus an empty file: 1.5 MiB in total,
        // shown as "1.50 M".
        val files = listOf(file(PathUtils.getCacheDir(app), 1 shl 20), file(PathUtils.getDefaultTempDir(app), 1 shl 19),
            file(PathUtils.getCrmOnlineDownloadDir(app), 0))
        // A media row points at the temp file, so clearing must remove both the file and the row.
        AppMediaHelper.insert(AppMedia().apply { id = "appimg://a"; type = "image"; path = files[1].path })
        val settings = open<SettingsActivity>()
        val size = settings.findViewById<TextView>(R.id.cache_size)
        assertEquals("1.50 M", size.text.toString())
        click(settings, R.id.clear_cache_item)
        // Clearing is asynchronous, so the test waits for the label to reach 0.00 M.
        until { size.text.toString() == "0.00 M" }
        assertTrue(files.none { it.exists() })
        assertNull(AppMediaHelper.queryByMediaId("appimg://a"))
        assertEquals(app.getString(R.string.tips_settings_cleancomplete), ShadowToast.getTextOfLatestToast())

        // with offline support the popup asks what to clear
        offlineEnabled(true)
        val offline = file(PathUtils.getOfflineTempDir(app), 1 shl 20)
        // With offline on, the click opens a popup that asks what to clear instead of clearing at
        // once.
        click(settings, R.id.clear_cache_item)
        val popup = ShadowDialog.getLatestDialog()
        // Ticking the offline data box makes the confirm also delete the offline temp folder's
        // file.
        popup.findViewById<CheckBox>(R.id.clear_offline_data_check).isChecked = true
        popup.findViewById<android.view.View>(R.id.clear_confirm_button).performClick()
        until { !popup.isShowing }
        assertFalse(offline.exists())
    }

    @Test
    fun logoutAsksClearsAndOpensLoginWithClearedStack() {
        TestEnv.signIn()
        offlineEnabled(false)
        // Credentials are stored xor-encoded, as the app reads them.
        UserPreferences.setUsername(app, Utils.xorEncrypt(TestEnv.USER))
        UserPreferences.setPassword(app, Utils.xorEncrypt(TestEnv.PASSWORD))
        val settings = open<SettingsActivity>()
        click(settings, R.id.logout_button)
        positive()
        val login = nextScreen()
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The flags must be exactly NEW_TASK and CLEAR_TASK, so login starts in a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertTrue(UserPreferences.isLogout(app))
        // With offline disabled, logout does not keep the username.
        assertEquals("", UserPreferences.getUsername(app))
        assertNull(RunningObj.user)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun agreementAndPrivacyLinksOpenHtmlActivity() {
        val base = TestEnv.startServer()
        AppConfigManager.getConfig().systemUserAgreementUrl = null // the manifest's, relative
        AppConfigManager.getConfig().systemPrivacyPoliciesUrl = "https://portal.test/privacy"
        val settings = open<SettingsActivity>()
        val link = settings.findViewById<TextView>(R.id.user_agreement_and_privacy_policy)
        val text = link.text as Spanned
        // Sorting by start offset puts the spans in text order: agreement first, then privacy.
        val spans = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        // Each span's click starts one screen, consumed in turn, so urls keeps the same order as
        // the spans.
        val urls = spans.map { it.onClick(link); nextScreen() }.map {
            assertEquals(HtmlActivity::class.java.name, it.component!!.className)
            it.getStringExtra("extra.url")
        }
        // The base loses its trailing slash before "/#/agreement" is appended.
        assertEquals(listOf(base.trimEnd('/') + "/#/agreement", "https://portal.test/privacy"), urls)
    }

    @Test
    fun switchToOfflineAndBackOnlineSignsIn() {
        TestEnv.signIn()
        offlineEnabled(true)
        UserPreferences.setUsername(app, Utils.xorEncrypt(TestEnv.USER))
        UserPreferences.setPassword(app, Utils.xorEncrypt(TestEnv.PASSWORD))
        UserPreferences.setLogout(app, false)
        AppSP.setIsOfflineMode(false)
        click(open<SettingsActivity>(), R.id.switch_offline_online_mode_item)
        // Switching from online starts the next screen with is_offline_mode true.
        assertTrue(nextScreen().getBooleanExtra("is_offline_mode", false))

        AppSP.setIsOfflineMode(true)
        // Offline with no user: switching back online must sign in again from the stored
        // credentials.
        RunningObj.user = null
        val settings = open<SettingsActivity>()
        assertEquals(app.getString(R.string.text_offline_switchonine),
            settings.findViewById<TextView>(R.id.switch_line_mode_tv).text.toString())
        click(settings, R.id.switch_offline_online_mode_item)
        val main = nextScreen()
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertFalse(main.getBooleanExtra("is_offline_mode", true))
        // The user object is restored by that sign-in.
        assertEquals(TestEnv.USER_REAL_NAME, RunningObj.user.realName)
    }

    @Test
    fun manualUpdateCheckSaysUpToDateOrDownloadsAndInstalls() {
        TestEnv.signIn()
        val settings = open<SettingsActivity>()
        click(settings, R.id.check_update_item)
        // The installed version is not older than the server's, so the check reports up to date.
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.app_update_latest) }

        // the installed app is older than the server's version 1
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 0
        click(settings, R.id.check_update_item)
        until { ShadowDialog.getLatestDialog() is AlertDialog }
        positive()
        val install = nextScreen()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install intent's URI uses the app's FileProvider authority.
        assertEquals("cn.com.garrolix.oneapps.provider", install.data!!.authority)
        // The downloaded APK file must hold exactly the text the server serves.
        assertEquals("stand-in apk", File(app.getExternalFilesDir(null), ApiConstants.APK_FILE_NAME).readText())
    }

    @Test
    fun languageListShowsAndChoiceChangesLanguage() {
        TestEnv.signIn()
        AppSP.setLanguageCode(app, "en-US")
        // Pairs of list position and the logout label expected afterwards: position 0 gives the
        // Chinese label and position 1 the English one.
        for ((item, logout) in listOf(0 to "退出登录", 1 to "Log out")) {
            val languages = open<LanguagesActivity>()
            val list = languages.findViewById<ListView>(R.id.list_view)
            until { list.adapter?.count == 2 }
            // The checked row is the current language: on the first pass en-US at position 1, and
            // on the second pass position 0, chosen in the first pass.
            assertEquals(1 - item, list.checkedItemPosition)
            list.performItemClick(null, item, item.toLong())
            assertEquals(MainActivity::class.java.name, nextScreen().component!!.className)
            // the app's own screens show the chosen language
            assertEquals(logout, open<SettingsActivity>().findViewById<TextView>(R.id.logout_button).text.toString())
        }
        // The last choice was position 1, so the stored code and the locale end as en-US.
        assertEquals("en-US", AppSP.getLanguageCode(app))
        assertEquals(Locale.US, app.resources.configuration.locales[0])
    }

    @Test
    fun developerShowsUrlsAndEnvironmentChoiceIsStoredAndUsed() {
        TestEnv.signIn()
        val developer = open<DeveloperActivity>()
        // endsWith allows for a label before the URL.
        assertTrue(developer.findViewById<TextView>(R.id.text_api_url).text.endsWith(BaseURL.getApiURL()))
        assertTrue(developer.findViewById<TextView>(R.id.text_auth_url).text.endsWith(BaseURL.getAuthURL()))
        click(developer, R.id.environment_button)
        assertEquals(EnvironmentActivity::class.java.name, nextScreen().component!!.className)

        // closed without a choice: the current one stays
        var screen = open<EnvironmentActivity>()
        var list = screen.findViewById<ListView>(R.id.list_view)
        until { list.adapter?.count == 3 }
        // Position 0 is checked as the current default environment.
        assertEquals(0, list.checkedItemPosition)
        // Confirming with no new choice finishes the screen without a dialog and leaves the stored
        // environment unchanged.
        click(screen, R.id.confirm_button)
        assertTrue(screen.isFinishing)
        assertEquals(TestEnv.ENV_DEFAULT, EnvironmentSP.getEnvironment(app).environmentId)

        screen = open<EnvironmentActivity>()
        list = screen.findViewById(R.id.list_view)
        until { list.adapter?.count == 3 }
        list.performItemClick(null, 1, 1)
        // After choosing position 1, confirming asks through a dialog, and positive accepts it.
        click(screen, R.id.confirm_button)
        positive()
        assertTrue(screen.isFinishing)
        assertEquals(TestEnv.ENV_CRM, EnvironmentSP.getEnvironment(app).environmentId)
        // Clearing the running environment makes initialize load the stored choice, shown by the
        // ENV_CRM check below.
        RunningObj.environment = null
        // runBlocking runs initialize to completion on the test thread before the check.
        runBlocking { CorpService(app).initialize(TestEnv.TENANT) }
        assertEquals(TestEnv.ENV_CRM, RunningObj.environment.environmentId)
    }
}
