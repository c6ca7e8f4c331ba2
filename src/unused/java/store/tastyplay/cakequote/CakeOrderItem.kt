/*
 * Renders one lazy-list row: the item at the index is cast to CakeOrder and passed, with the
 * output callback, context and shared editing state, to CakeOrderCardContent inside a Card.
 */
package store.tastyplay.cakequote

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// Shows the order at the given list position as a full-width card.
class CakeOrderItem(
    private val items: List<*>,
    private val output: (Any?, OutputMode) -> Unit,
    private val context: Context,
    private val editingOrder: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside items, or an item that is not a CakeOrder, throws here.
        val order = items[i] as CakeOrder
        Card(modifier = Modifier.fillMaxWidth()) {
            CakeOrderCardContent(order, output, context, editingOrder)
        }
    }
}
