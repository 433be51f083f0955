package com.server.auditor.ssh.client.navigation.notifications.newcrypto

import android.text.Spannable
import android.text.Spanned

object SpanUtils {
    /**
     * Sets span over the first occurrence of part in text; nothing when part is not there.
     */
    @JvmStatic
    fun applySpan(text: Spannable, part: String, span: Any) {
        val start = text.indexOf(part)
        if (start >= 0) {
            text.setSpan(span, start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
