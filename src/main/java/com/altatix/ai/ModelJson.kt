package com.altatix.ai

/** Finds the JSON a model put in its reply. */
object ModelJson {
    private val FENCE = Regex("```(?:json)?\\s*(\\{.*?})\\s*```", RegexOption.DOT_MATCHES_ALL)

    /**
     * The JSON object in a reply: inside a ```json fence, else from the first `{` to the last `}`
     * (bare, or amid prose). Null when there is no braced text.
     */
    fun objectIn(reply: String): String? {
        FENCE.find(reply)?.let { return it.groupValues[1] }
        val start = reply.indexOf('{')
        val end = reply.lastIndexOf('}')
        return if (start < 0 || end < start) null else reply.substring(start, end + 1)
    }
}
