/*
 * Draws one row of the tasks list by taking the task at the row's index and showing it in a card;
 * clicking the card runs a handler tied to the task id and the shared open state, and the card
 * body comes from TasksScreenItemContent.
 */
package nz.torviro.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Item content for the tasks list: one full-width clickable card per task.
internal class TasksScreenItemLambda(
    private val items: List<JSONObject>,
    private val open: MutableState<String>,
    private val onShowArea: () -> Unit,
    private val scope: CoroutineScope,
    private val app: SarApp,
    private val context: Context,
    private val fileError: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index comes from the lazy list and must be within items, or the lookup throws.
        val t = items[index]
        // optString returns a default rather than throwing when the id key is absent.
        val id = t.optString("id")
        // Keyed by id, so the click handler is rebuilt only when this row shows a different task,
        // not on every recomposition.
        val toggle = remember(id) { TasksScreenItemClick(id, open) }
        Card(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable { toggle() },
        ) {
            // The content object is built and then invoked with the card's own scope as receiver.
            TasksScreenItemContent(t, id, onShowArea, open, scope, app, context, fileError)(this)
        }
    }
}
