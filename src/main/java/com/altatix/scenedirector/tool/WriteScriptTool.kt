/*
 * Takes a whole scene script as a JSON string, parses it into a SceneScript and passes it to the
 * session, which replaces the open scene. DirectorTools.said turns the session's answer into the
 * reply, so one call tells the model whether the new script compiles.
 */
package com.altatix.scenedirector.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.scene.script.SceneScript
import com.altatix.scenedirector.DirectorSession
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.core.type.TypeReference
import tools.jackson.databind.JsonNode

/** Replaces the open scene with a whole script, answered by the compiler. */
class WriteScriptTool(private val session: DirectorSession) : AiTool {
    override val name = "write_script"
    override val title = "Writing the scene"
    override val description =
        "Replace the scene with a whole script (JSON, the shape in your instructions). " +
            "Answers whether it compiles, with every problem to fix with edit_script."

    /**
     * The script arrives as one JSON string, not as a nested object, and is parsed only inside
     * call.
     */
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("script", "The whole scene script as JSON.")
        .required("script")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val script = DirectorTools.read(
            args.path("script").asString(""),
            object : TypeReference<SceneScript>() {},
            "a scene script",
        )
        return ToolResult(DirectorTools.said(session.write(script)), "Wrote the scene")
    }
}
