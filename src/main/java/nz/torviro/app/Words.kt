package nz.torviro.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The App's terms in the words the organisation uses, where the Server gives them (the "words" of
 * /api/state, e.g. "Clue" to "Find"); else the text stays as it is.
 */
object Words {
    private var words by mutableStateOf(emptyMap<String, String>())

    fun w(text: String): String = words.entries.fold(text) { t, (term, word) ->
        t.replace(Regex("\\b" + Regex.escape(term) + "\\b"), Regex.escapeReplacement(word))
    }

    /** Takes the words from the Server; without an answer the last ones stay. */
    fun load(app: SarApp) {
        val j = try { app.api.state().optJSONObject("words") } catch (_: Exception) { return } ?: return
        words = j.keys().asSequence().associateWith { j.optString(it) }.filterValues { it.isNotEmpty() }
    }
}
