package nz.torviro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val SarRed = Color(0xFFC62828)

/**
 * Unselected tabs still draw the under-bar, only transparent, so switching tabs never changes
 * their height.
 */
@Composable
private fun RowScope.TopTab(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    val color = if (selected) SarRed else Color(0xFF49454F)
    // Weight 1 splits the row width equally among the tabs.
    Column(
        Modifier.weight(1f).clickable(onClick = onClick).padding(top = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        // The label below names the tab, so the icon needs no description.
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.height(22.dp))
        // One line only, so a long label cannot make one tab taller than the others.
        Text(label, color = color, fontSize = 11.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            softWrap = false, maxLines = 1)
        // Red under-bar indicating the active tab.
        Box(Modifier.padding(top = 4.dp).fillMaxWidth(0.6f).height(3.dp)
            .background(if (selected) SarRed else Color.Transparent))
    }
}
