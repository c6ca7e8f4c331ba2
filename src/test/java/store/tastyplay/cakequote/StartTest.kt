/*
 * Starts MainActivity, prints every text in the unmerged semantics tree, then checks that the
 * first screen shows the seed calculation.
 */
package store.tastyplay.cakequote

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PayServiceStub

/** The README's start command: MainActivity in Robolectric, its first screen printed. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    init { PayServiceStub.up() }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstScreenShowsTheSeedCalculation() {
        // The unmerged tree lists each text inside a merged row on its own.
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it) }
        // Seed figures: 222,50 + 800 + 150 + 80 makes a cost of 1252,50, and a 40% markup gives
        // 1753,50.
        listOf("Цены кондитера", "Учебный бисквитный торт", "Себестоимость 1252,50 ₽", "Цена 1753,50 ₽",
            "Ингредиенты: 222,50 ₽\nТруд: 800,00 ₽\nУпаковка: 150,00 ₽\nПрочее: 80,00 ₽", "Наценка 40% · выход 1.5 кг")
            .forEach { app.onNodeWithText(it).assertExists() }
    }
}
