/*
 * Label text for a Row: "Paired" when paired is true, otherwise "Pair this phone".
 */
package nz.torviro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PairLabel(paired: Boolean) = Text(
    if (paired) "Paired" else "Pair this phone",
)
