/*
 * Applies a batch of script edits to the director session in one call. The edits arrive as a
 * single string argument holding a JSON array. `DirectorTools.read` parses it into `ScriptEdit`
 * values and throws `ToolFailure` when it is not valid JSON of that shape. The whole list goes to
 * `session.edit` at once, and the outcome is reported back in the words `DirectorTools.said`
 * builds.
 */
package com.altatix.scenedirector.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.scene.script.edit.ScriptEdit
import com.altatix.scenedirector.DirectorSession

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.core.type.TypeReference
import tools.jackson.databind.JsonNode

class EditScriptTool(
    private val session: DirectorSession,
) : AiTool {
    override val name = "edit_script"
    override val title = "Changing the scene"
    override val description =
        "Change the scene with a JSON array of edits, each with an op: set_heading {title, summary}, " +
            "set_block {block}, remove_block {id}, set_link {link}, remove_link {key}, set_step {at, step}, " +
            "insert_step {at, step}, remove_step {at}, move_step {from, to}, set_pin {pin with id}, " +
            "remove_pin {id}, set_zone {zone}, remove_zone {id}. Steps count from 1. " +
            "Answers whether the scene compiles, with every problem."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("edits", "A JSON array of edits.")
        .required("edits")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val edits = DirectorTools.read(args.path("edits").asString(""), object : TypeReference<List<ScriptEdit>>() {}, "a list of edits")
        // An unapplied change is not thrown here, unlike in `cite`. The model learns of it from
        // "Not applied" in the content.
        val change = session.edit(edits)
        // The summary counts the edits: one gives "(1 edit)", three give "(3 edits)".
        return ToolResult(
            content = DirectorTools.said(change),
            summary = "Changed the scene (${edits.size} ${if (edits.size == 1) "edit" else "edits"})",
        )
    }
}
