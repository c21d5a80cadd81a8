package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool

/** A tool of the program's own, with a title a person sees while it runs. */
interface AiTool : AgentTool {
    val title: String

    /** What the tool does for the chat: "read" gathers, "show" puts something on screen. */
    val kind: String get() = "read"

    /** Whether its result is source the answer may cite. */
    val isSource: Boolean get() = true

    /** Whether the same call may be answered from an earlier result. */
    val cacheable: Boolean get() = true

    /** How long one call may run before it is given up. */
    val timeoutMillis: Long get() = TIMEOUT

    companion object {
        const val TIMEOUT = 120_000L
    }
}
