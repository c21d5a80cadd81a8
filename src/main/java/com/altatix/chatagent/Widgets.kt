package com.altatix.chatagent

/** Ids for what tools show. */
object Widgets {
    /** An id unique to the call. */
    fun id(context: ToolContext): String = "${context.turnId}:${context.callId}"
}
