/*
 * Checks that CorpSP.getCorp and EnvironmentSP.getEnvironment return null when nothing is stored,
 * and also when the stored value is an empty string.
 */
package cn.com.garrolix.oneapps.common.sharedpreferences;

import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoredInfoTest {

    @Test
    public void nothingOrEmptyStoredGivesNull() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(CorpSP.getCorp(context));
        assertNull(EnvironmentSP.getEnvironment(context));
        // Writes empty strings directly into the preference files and keys the readers use,
        // bypassing any setter; commit is synchronous, so the reads below see the value.
        context.getSharedPreferences(CorpSP.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(CorpSP.KEY_CORP_INFO, "").commit();
        context.getSharedPreferences(EnvironmentSP.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(EnvironmentSP.KEY_ENVIRONMENT_INFO, "").commit();
        assertNull(CorpSP.getCorp(context));
        assertNull(EnvironmentSP.getEnvironment(context));
    }
}
