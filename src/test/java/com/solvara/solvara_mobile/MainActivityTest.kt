/*
 * Starts MainActivity through Page and checks that the SolvaRaHost plugin is on the bridge. Its
 * info call must answer with the version, with debug off and with update checks off.
 */
package com.solvara.solvara_mobile

import com.solvara.solvara_mobile.example.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithTheBridgeAndAnswersInfo() = Page().use { page ->
        assertNotNull(page.activity.bridge.getPlugin("SolvaRaHost"))
        val answer = page.call("info")
        assertEquals(true, answer.getBoolean("success"))
        val info = answer.getJSONObject("data")
        assertEquals("0.15.0", info.getString("version"))
        assertEquals(false, info.getBoolean("debug"))
        assertEquals(false, info.getBoolean("canCheckUpdates"))
    }
}
