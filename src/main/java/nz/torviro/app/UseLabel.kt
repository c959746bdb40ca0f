package nz.torviro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button label offering the full callsign.
@Composable private fun RowScope.UseLabel(full: String) { Text("Use $full") }
