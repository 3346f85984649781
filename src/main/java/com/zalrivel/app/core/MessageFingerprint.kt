package com.zalrivel.app.core

import java.security.MessageDigest

/**
 * Stable short-SMS identity shared by import and notification capture.
 */
object MessageFingerprint {

    fun key(sender: String, body: String): String {
        // Phone-like senders use the canonical form, so "+8613800138000" and "13800138000" share a
        // key.
        val identity = KeywordMatcher.canonicalPhone(sender).ifEmpty {
            KeywordMatcher.normalize(sender).trim()
        }
        // CRLF and edge whitespace are normalized so repeats of one message get the same key.
        val text = body.replace("\r\n", "\n").trim()

        // Length-prefix the sender so no sender/body pair can masquerade as another.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${identity.length}:$identity$text".toByteArray(Charsets.UTF_8))
        // 64 lowercase hex characters.
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }
}
