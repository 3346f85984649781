/*
 * Shows a summary inside a lazy list item: how many keyword rules are enabled, how many alert
 * records there are, and a button that hands control back through the onOpenTemplates callback.
 * Both counts are worked out from the passed lists on each recomposition, and no state is kept
 * here.
 */
package com.zalrivel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrivel.app.data.AlertRecord
import com.zalrivel.app.data.KeywordRule

/**
 * As an extension on LazyItemScope, this can only be called from an item block of a lazy list.
 */
@Composable
internal fun LazyItemScope.HealthSummaryItem(
    rules: List<KeywordRule>,
    records: List<AlertRecord>,
    onOpenTemplates: () -> Unit
) {
    // SpaceBetween spreads the two count columns and the button across the full width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Counts only enabled rules, so five rules with two enabled shows 2.
            Text(
                rules.count { it.enabled }.toString(),
                fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text("启用模板", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Shows the size of the whole list with no filtering, so an empty list shows 0.
            Text(
                records.size.toString(),
                fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text("保留记录", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        // The row aligns children to the top, but this overrides it for the button alone, keeping
        // it level with the middle of the two-line columns.
        TextButton(modifier = Modifier.align(Alignment.CenterVertically),onClick = onOpenTemplates) {
            Text("查看模板")
        }
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}
