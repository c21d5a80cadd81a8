package com.altatix.scenedirector.tool

import com.altatix.chatagent.ToolFailure
import com.altatix.client.Json
import com.altatix.scenedirector.DraftChange
import com.altatix.scenedirector.check.ScriptText

import tools.jackson.core.JacksonException
import tools.jackson.core.type.TypeReference

/** The shapes the director's tools read their arguments into, and the words their answers are spoken in. */
object DirectorTools {
    /**
     * Only a JSON parse failure becomes a ToolFailure, which tells the model how to resend. Other
     * exceptions pass through.
     */
    fun <T> read(text: String, type: TypeReference<T>, what: String): T = try {
        Json.mapper.readValue(text, type)
    } catch (e: JacksonException) {
        throw ToolFailure(
            "That is not $what: ${e.originalMessage}",
            "send $what as JSON, as the tool's description shows.",
        )
    }

    /** Said back, so the model knows what its edit did, and when it did not. */
    fun said(change: DraftChange): String {
        // The verdict is appended either way, so a rejected edit still shows the problems that
        // stopped it.
        val head = if (change.applied) "Applied." else "Not applied: nothing changed."
        return "$head ${ScriptText.verdict(change.result)}"
    }
}
