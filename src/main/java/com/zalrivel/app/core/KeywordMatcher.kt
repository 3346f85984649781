package com.zalrivel.app.core

import com.zalrivel.app.data.AlertLevel
import com.zalrivel.app.data.KeywordRule
import com.zalrivel.app.data.MatchResult
import java.text.Normalizer

/**
 * Keyword matching engine for ZalriVel.
 *
 * - NFKC Unicode normalization (fullwidth ↔ halfwidth, compatibility chars)
 * - Punctuation normalization (Chinese quotes, symbols → ASCII)
 * - Whitespace-stripped substring matching (handles "逾 期", "欠 费" spacing)
 * - Highest-priority rule wins via level priority map
 * - Smart sender pattern: phone-like → canonical equality/prefix; others → normalized contains
 *   (allows partial sender names like "招商" matching "招商银行")
 */
object KeywordMatcher {

    // Priority: larger number = higher priority (URGENT > NORMAL > IGNORE)
    private val LEVEL_PRIORITY = mapOf(
        AlertLevel.URGENT to 3,
        AlertLevel.NORMAL to 2,
        AlertLevel.IGNORE to 1,
    )

    /**
     * Match [body] + [sender] against [rules]. Returns the first hit of the highest priority level.
     *
     * - Only enabled rules are tried.
     */
    fun match(rules: List<KeywordRule>, sender: String, body: String): MatchResult {
        // Body is normalized once per message; each keyword is normalized per rule, so both sides
        // share width, punctuation and case folding.
        val normBody = normalize(body)
        val compactBody = normBody.replace(WHITESPACE, "") // strip spaces for spaced-keyword match

        // IGNORED sits at priority 0, so any ranked hit replaces it; with no enabled hit, IGNORED
        // is returned.
        var best: MatchResult = MatchResult.IGNORED
        var bestPriority = 0

        for (rule in rules) {
            if (!rule.enabled) continue
            if (!senderMatches(rule.senderPattern, sender)) continue

            // The hit is the keyword as written in the rule, not its normalized form, so the
            // reason text shows the rule's own spelling.
            val hit = rule.keywords.firstOrNull { kw ->
                val nk = normalize(kw).trim()
                // A blank keyword would be contained in every body, so it is skipped; pure-number
                // keywords never match either.
                if (nk.isEmpty() || isPureNumber(nk)) return@firstOrNull false
                // Try direct substring match
                if (normBody.contains(nk)) return@firstOrNull true
                // Try whitespace-stripped match (handles "逾 期" ↔ "逾期")
                val compactKw = nk.replace(WHITESPACE, "")
                compactBody.contains(compactKw)
            } ?: continue

            // A level missing from the map gets 0, which never beats the starting 0, so such a
            // rule cannot win.
            val p = LEVEL_PRIORITY[rule.level] ?: 0
            // Strict comparison keeps the earliest rule among equal levels, so rule order decides
            // ties.
            if (p > bestPriority) {
                bestPriority = p
                best = MatchResult(
                    level = rule.level,
                    matchedKeyword = hit,
                    ruleId = rule.id,
                    reason = "规则「${rule.name}」命中关键词「$hit」"
                )
            }
        }
        return best
    }

    /**
     * Smart sender pattern matching.
     *
     * - null / blank → match all senders
     * - phone-like → canonicalPhone equality for 11+ digits, prefix otherwise
     *   (handles +86/86 prefix stripping)
     * - other → normalized contains (allows "招商" to match "招商银行")
     */
    private fun senderMatches(pattern: String?, sender: String): Boolean {
        if (pattern.isNullOrBlank()) return true
        val p = pattern.trim()
        // "*" wildcard: match any sender
        if (p == "*") return true

        val np = normalize(p)
        // Pure-digit or phone-like pattern: use canonical equality/prefix matching.
        if (np.all { it.isDigit() || it in "+-() " }) {
            val patternDigits = canonicalPhone(p)
            val senderDigits = canonicalPhone(sender)
            // A pattern of only separators, such as "()", has no digits and matches nothing.
            return patternDigits.isNotEmpty() &&
                senderDigits.isNotEmpty() &&
                if (patternDigits.length >= 11) {
                    senderDigits == patternDigits
                } else {
                    senderDigits.startsWith(patternDigits)
                }
        }
        // Mixed pattern: normalized contains (allows partial sender name match)
        return normalize(sender).contains(np)
    }

    /** Canonical phone-number form shared by rule matching and message deduplication. */
    fun canonicalPhone(input: String): String {
        val normalized = normalize(input).trim()
        if (normalized.isEmpty()) return ""
        // Only phone-like input has a canonical form.
        if (!normalized.all { it.isDigit() || it in "+-() " }) return ""
        val digits = onlyDigits(normalized)
        return when {
            // Example: "+86 13800138000" gives "8613800138000" (13 digits), then "13800138000".
            // The length checks leave short numbers that start with 86 intact.
            digits.startsWith("0086") && digits.length == 15 -> digits.drop(4)
            digits.startsWith("86") && digits.length == 13 -> digits.drop(2)
            else -> digits
        }
    }

    /**
     * NFKC normalization:
     * 1. NFKC Unicode canonical decomposition + compatibility composition
     *    → converts ＋→+, （→(, 　→space, ℃→°C, etc.
     * 2. Quote/punctuation mapping (after NFKC for any stragglers)
     * 3. Lowercase for case-insensitive Latin keyword matching
     */
    fun normalize(input: String): String {
        if (input.isEmpty()) return ""
        // The table runs after NFKC; 。, 【】 and curly quotes are unchanged by NFKC and depend on
        // it.
        val nfkc = Normalizer.normalize(input, Normalizer.Form.NFKC)
        // Kotlin's lowercase() is locale-independent, so results do not vary with device language.
        return buildString(nfkc.length) {
            for (c in nfkc) {
                append(
                    when (c) {
                        '\u3000' -> ' '
                        '\uff0c' -> ','
                        '\uff1a' -> ':'
                        '\uff1b' -> ';'
                        '\uff01' -> '!'
                        '\uff1f' -> '?'
                        '\uff08' -> '('
                        '\uff09' -> ')'
                        '\u3010' -> '['
                        '\u3011' -> ']'
                        '\u3002' -> '.'
                        '\u201c', '\u201d' -> '"'
                        '\u2018', '\u2019' -> '\''
                        else   -> c
                    }
                )
            }
        }.lowercase()
    }

    /** Normalize phone number: keep digits and '+', strip separators. */
    fun normalizePhone(input: String): String =
        normalize(input).filter { it.isDigit() || it == '+' }

    private fun onlyDigits(input: String): String = input.filter { it.isDigit() }

    fun isPureNumber(keyword: String): Boolean {
        // Inner spaces are dropped, so "123 456" counts as a number; an empty string does not.
        val n = normalize(keyword).filter { !it.isWhitespace() }
        return n.isNotEmpty() && n.all { it.isDigit() }
    }

    /** One-line preview for UI. */
    fun preview(body: String, maxLen: Int = 80): String {
        val single = body.replace(WHITESPACE, " ").trim()
        // Example: with maxLen 80, output is at most 81 characters including the ellipsis.
        return if (single.length <= maxLen) single else single.take(maxLen) + "…"
    }

    // Precompiled regex for whitespace stripping (called on every message body)
    private val WHITESPACE = Regex("\\s+")
}
