/*
 * Logs in as "super" and checks that the Operation's name "Kaimai Search", its id "op-1001" and
 * the kept login were saved in prefs, and that Home shows its Tasks tab.
 */
package nz.torviro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun plainLoginThenOperationThenHome() {
        rule.logInTo(standIn.host, "super", "super-2026")
        val prefs = SarApp.instance.prefs
        assertEquals("Kaimai Search", prefs.ops)
        assertEquals("op-1001", prefs.opsId)
        assertEquals("super", prefs.keptLogin)
        rule.onNodeWithText("Tasks").assertExists()
    }
}
