package com.zalrivel.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrivel.app.data.AlertRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Alert history screen: a day-grouped list of records and a confirmation dialog for clearing them.
@Composable
private fun HistoryScreen(
    records: List<AlertRecord>,
    onClear: () -> Unit,
) {
    val clearConfirm = remember { mutableStateOf(false) }
    val dateFmt = remember { SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA) }
    val timeFmt = remember { SimpleDateFormat("HH:mm", Locale.CHINA) }
    // Keyed on records and both formatters, so the list content is rebuilt only when the data
    // changes.
    val historyContent: LazyListScope.() -> Unit = remember(records, dateFmt, timeFmt) {
        {
            item { HistoryHeader(records, clearConfirm) }
            // The header and footer are still emitted when there are no records.
            if (records.isEmpty()) {
                item { EmptyHistoryMessage() }
            }
            // groupBy keeps the order in which each day first appears, so day sections follow the
            // order of records, and entries inside a day keep their original order.
            val grouped = records.groupBy { dateFmt.format(Date(it.timestamp)) }
            grouped.forEach { (date, list) ->
                item { DayHeader(date) }
                items(list) { entry -> HistoryEntryRow(entry, timeFmt) }
            }
            item { HistoryFooter() }
        }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
        content = historyContent,
    )
    if (clearConfirm.value) {
        val danismCallback = remember { { clearConfirm.value = false } }
        // Keyed on onClear so the dialog never calls an earlier callback; the clear runs before
        // the dialog closes.
        val confirmCallback = remember(onClear) { { onClear(); clearConfirm.value = false } }
        val cancelCallback = remember { { clearConfirm.value = false } }
        AlertDialog(
            onDismissRequest = danismCallback,
            confirmButton = { TextButton(onClick = confirmCallback) { ClearAllLabel() } },
            dismissButton = { TextButton(onClick = cancelCallback) { CancelLabel() } },
            title = { ClearDialogTitle() },
            text = { ClearDialogText() },
        )
    }
}
