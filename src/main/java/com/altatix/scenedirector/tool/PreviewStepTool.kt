package com.altatix.scenedirector.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.scene.script.ScriptResult
import com.altatix.scenedirector.DirectorSession
import com.altatix.scenedirector.check.ScriptText
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Shows a chosen step of the scene as the reader sees it.
 *
 * A scene that does not compile is refused with its problems, so the
 * model can fix them before previewing again.
 */
class PreviewStepTool(private val session: DirectorSession) : AiTool {
    override val name = "preview_step"
    override val title = "Looking at a step"
    override val description =
        "What the reader sees at step N (from 1): what is on stage, what the step is about, " +
        "what moves where carrying what, the words, what it asks, the notes in view."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addIntegerProperty("step", "The step, from 1.")
        .required("step")
        .build()

    /**
     * The scene is compiled again on every call, so the preview always reflects the current
     * script. A step that is missing or not an integer falls back to 1.
     */
    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult =
        when (val result = session.compile()) {
            is ScriptResult.Compiled -> ToolResult(
                content = ScriptText.preview(result.scene, args.path("step").asInt(1)),
                summary = "Looked at step ${args.path("step").asInt(1)}",
            )
            is ScriptResult.Refused -> throw ToolFailure(
                cause = ScriptText.verdict(result),
                remedy = "fix these with edit_script, then preview again.",
            )
        }
}
