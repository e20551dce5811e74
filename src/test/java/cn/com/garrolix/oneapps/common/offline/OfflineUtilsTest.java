/*
 * Tests that an AppConfig parsed from JSON drives the multi-language and offline switches. Each
 * test puts its config into AppConfigManager's shared static slot, and reset puts a fresh default
 * back after every test. Offline mode needs both the "global.offline" switch and the offline H5
 * directory on disk, so that test toggles each condition in turn.
 */
package cn.com.garrolix.oneapps.common.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import cn.com.garrolix.oneapps.common.appconfig.AppConfig;
import cn.com.garrolix.oneapps.common.appconfig.AppConfigManager;
import cn.com.garrolix.oneapps.common.util.JsonUtils;
import cn.com.garrolix.oneapps.common.util.PathUtils;

@RunWith(RobolectricTestRunner.class)
public class OfflineUtilsTest {

    @After
    public void reset() {
        // Without this, the offline switch set in one test would carry over to any later test in
        // the same process.
        AppConfigManager.setAppConfig(new AppConfig());
    }

    @Test
    public void multiLanguageDefaultsToTrueWhenKeyMissing() {
        // Only "global.offline" is given here, so the missing "global.i18n" key must come back as
        // "true"; the next line shows an explicit value replaces it.
        assertEquals("true", JsonUtils.fromJson("{\"global.offline\":\"true\"}", AppConfig.class).getSupportMultiLanguage());
        assertEquals("false", JsonUtils.fromJson("{\"global.i18n\":\"false\"}", AppConfig.class).getSupportMultiLanguage());
    }

    @Test
    public void offlineNeedsSwitchAndH5Folder() {
        AppConfigManager.setAppConfig(JsonUtils.fromJson("{\"global.offline\":\"true\"}", AppConfig.class));
        assertFalse(OfflineUtils.isOfflineEnable()); // no H5 package yet
        // mkdirs returns true only if it created the directory, which also proves it did not
        // already exist before this step.
        assertTrue(new File(PathUtils.getOfflineH5Dir(RuntimeEnvironment.getApplication())).mkdirs());
        assertTrue(OfflineUtils.isOfflineEnable());
        // The H5 folder still exists at this point, so the false result comes from the switch
        // alone; both conditions are required.
        AppConfigManager.setAppConfig(JsonUtils.fromJson("{\"global.offline\":\"false\"}", AppConfig.class));
        assertFalse(OfflineUtils.isOfflineEnable());
    }
}
