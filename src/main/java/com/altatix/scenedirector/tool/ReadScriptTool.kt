/*
 * Returns the open scene's script as text, with one page of steps and the current compile result.
 * The script and its verdict are fetched from the session on every call, so each read shows any
 * writes or edits made since the last one.
 */
package com.altatix.scenedirector.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.scenedirector.DirectorSession
import com.altatix.scenedirector.check.ScriptText
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Reads the scene script back, a page of steps at a time, with whether it compiles. */
class ReadScriptTool(private val session: DirectorSession) : AiTool {
    override val name = "read_script"
    override val title = "Reading the scene"
    override val description =
        "The scene script as it stands: its blocks, links, zones and notes, its steps (${ScriptText.STEPS_A_PAGE} a page), and whether it compiles, with every problem."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addIntegerProperty("page", "Which page of steps, from 1.")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // A missing page reads as 1, and any other value goes to ScriptText unchecked.
        val page = args.path("page").asInt(1)
        return ToolResult(
            content = ScriptText.script(session.script, session.compile(), page),
            summary = "Read the scene",
        )
    }
}
