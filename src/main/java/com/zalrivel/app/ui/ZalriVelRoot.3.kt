package com.zalrivel.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrivel.app.data.KeywordRule

// RULES
internal inline fun rulesScreenSearchText(searchTextDelegate: MutableState<String>): String = searchTextDelegate.value

internal inline fun setRulesScreenSearchText(searchTextDelegate: MutableState<String>, v: String) {
    searchTextDelegate.value = v
}

/**
 * Emits the rule list into the caller's lazy list in a fixed order: header, actions, an optional
 * empty placeholder, one row per visible rule, then a trailing spacer.
 */
private fun RulesScreenItemRule(
    rules: List<KeywordRule>,
    visibleRules: List<KeywordRule>,
    searchTextDelegate: MutableState<String>,
    onCreate: () -> Unit,
    filterIndexDelegate: MutableIntState,
    onAddBuiltIn: () -> Unit,
    onEdit: (KeywordRule) -> Unit,
    onToggle: (KeywordRule) -> Unit,
    scope: LazyListScope,
) {
    scope.item {
        RulesScreenHeader(
            rules = rules,
            searchTextDelegate = searchTextDelegate,
            onCreate = onCreate,
            filterIndexDelegate = filterIndexDelegate,
        )
    }
    scope.item { RulesScreenActions(visibleRules, onAddBuiltIn) }
    // The header and actions stay visible even when the current search or filter matches nothing.
    if (visibleRules.isEmpty()) {
        scope.item { RulesScreenEmpty(rules) }
    }
    // Rows are keyed by rule id, so ids must be unique within visibleRules, because lazy lists
    // reject duplicate keys.
    scope.items(visibleRules.size, key = { idx -> visibleRules[idx].id }) { idx ->
        RulesScreenRuleItem(visibleRules, onEdit, onToggle, idx)
    }
    scope.item { Spacer(Modifier.height(14.dp)) }
}

internal inline fun rulesScreenFilterIndex(filterIndexDelegate: MutableIntState): Int = filterIndexDelegate.intValue

internal inline fun setRulesScreenFilterIndex(filterIndexDelegate: MutableIntState, v: Int) {
    filterIndexDelegate.intValue = v
}

// SHARED COMPONENTS

// Shield outline with a check mark, drawn relative to the canvas size.
@Composable
private fun GuardMark(modifier: Modifier = Modifier, color: Color = Color.White) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Points are fractions of the canvas, so the mark scales with any size. The outline is
        // mirrored around x = 0.5w, and its two curves meet at the bottom tip (0.5w, 0.94h).
        val shield = Path().apply {
            moveTo(w * 0.50f, h * 0.06f)
            lineTo(w * 0.85f, h * 0.20f)
            lineTo(w * 0.82f, h * 0.58f)
            quadraticBezierTo(w * 0.75f, h * 0.80f, w * 0.50f, h * 0.94f)
            quadraticBezierTo(w * 0.25f, h * 0.80f, w * 0.18f, h * 0.58f)
            lineTo(w * 0.15f, h * 0.20f)
            close()
        }
        // Stroke width follows width only. At 48dp it is about 2.6dp, and half of it falls outside
        // the path, which the 6% top margin leaves room for on a square canvas.
        drawPath(
            path = shield,
            color = color,
            style = Stroke(width = w * 0.055f),
        )
        // The path is left open so the check mark draws as two strokes, not a triangle.
        val tick = Path().apply {
            moveTo(w * 0.33f, h * 0.48f)
            lineTo(w * 0.46f, h * 0.61f)
            lineTo(w * 0.69f, h * 0.36f)
        }
        drawPath(
            path = tick,
            color = color,
            style = Stroke(width = w * 0.055f),
        )
    }
}

@Composable
private fun EmptyState(title: String, description: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        GuardMark(modifier = Modifier.size(48.dp), color = MaterialTheme.colorScheme.outline)
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 20.dp))
        Text(
            description,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
