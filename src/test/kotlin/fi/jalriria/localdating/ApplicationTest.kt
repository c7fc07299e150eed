/*
 * Checks that the application built from the manifest is a LocalDatingApplication, and that
 * creating it has set the remote config defaults and the subscription strategy these assertions
 * expect.
 */
package fi.jalriria.localdating

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApplicationTest : AppTestSupport() {

    @Test
    fun manifestApplicationSetsRemoteConfigDefaultsOnCreate() {
        assertTrue(app is LocalDatingApplication)
        // No fetch runs here, so the values read below can only come from the defaults set during
        // onCreate.
        val config = FirebaseRemoteConfig.getInstance()
        assertEquals("boost_5", config.getString("boost_sku"))
        assertEquals(15L, config.getLong("insterstitial_interval"))
        assertEquals(MainApplication.Companion.SubscriptionStrategy.SUBSCRIBE_BUYWALL_HELP, app.subscriptionStrategy)
    }
}
