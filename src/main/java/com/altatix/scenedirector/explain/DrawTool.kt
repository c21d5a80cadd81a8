/*
 * Turns a draw call's id and JSON script into a compiled scene that the chat shows as a widget.
 * The text is parsed into a SceneScript, and any block kind that Looks does not know is rewritten
 * to the plain box. A script with no steps then gets one step covering every block, and the result
 * is compiled. A failed compile returns a verdict and no widget. A successful one gathers lint
 * warnings and, when a ClaimCheck is given, the claims the index does not confirm. The widget id
 * joins the turn id with the visual id, so the same id drawn again in one turn gives the same
 * widget id.
 */
package com.altatix.scenedirector.explain

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.client.Json
import com.altatix.client.response.WidgetResponse
import com.altatix.scene.look.Looks
import com.altatix.scene.script.SceneCompiler
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptResult
import com.altatix.scene.script.ScriptStep
import com.altatix.scenedirector.check.ClaimCheck
import com.altatix.scenedirector.check.SceneLint
import com.altatix.scenedirector.check.ScriptText

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/**
 * Draws for the explain session: one [SceneScript] per `draw` call, compiled and warned about on the
 * spot, placed in the answer by its id.
 */
class DrawTool(private val claims: ClaimCheck? = null) : AiTool {
    override val name = NAME
    override val title = "Drawing"
    override val kind = "show"
    override val isSource = false
    override val cacheable = false

    override val description =
        "Draw a picture of parts and arrows, with optional steps that light parts and move dots along " +
            "arrows, played on the picture. Place it in your answer with a line ::visual{id}. Draw the same " +
            "id again to change it. Answers whether it compiles, with every problem.\n" +
        "Script: {title, blocks: [{id, label, kind, detail?, source?: {file, startLine, endLine}}], " +
            "links: [{from, to, label?, claim?}], zones?: [{id, label, blocks}], pins?: [{id, block, text}], " +
            "steps?: [{title, body: [lines], add: [block ids], focus?: [block ids], flows?: [\"from>to\"], " +
            "tags?: [{block, text}], ghosts?: [block ids], callout?: {kind: insight|warn|next, text}}]}. A " +
            "block comes on in the step that adds it; with no steps, the whole picture is one step. claim " +
            "\"call\" on an arrow says code calls code (both blocks cited); it is checked against the index. " +
            "kind is a word for what a block is (user, service, database, queue, cache, function, class, " +
            "step, decision, value…); one the picture does not know is a plain box."

    override val parameters =
        JsonObjectSchema.builder()
            .addStringProperty("id", "The picture's id, as ::visual{id} places it: \"stairs\".")
            .addStringProperty("script", "The whole picture as JSON, the shape above.")
            .required("id", "script")
            .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // A missing id reads as an empty string, which fails the pattern below and is rejected.
        val id = args.path("id").asString("").trim()
        if (!VISUAL_ID.matches(id)) {
            throw ToolFailure(
                "id must be a short word: letters, digits, - or _.",
                "give an id such as \"stairs\".",
            )
        }
        // Order matters: read rewrites block kinds before whole copies block ids into the default
        // step, and both run before compiling. Bad JSON throws a ToolFailure from read and never
        // reaches the compiler.
        val script = whole(read(args.path("script").asString("")))
        // The safe cast sends any result that is not Compiled to the early return, whose verdict
        // comes from compiling the same script again.
        val compiled =
            (COMPILER.compile(script) as? ScriptResult.Compiled)
                ?: return ToolResult(
                    "Not drawn. ${ScriptText.verdict(COMPILER.compile(script))}\nFix every problem and draw $id again.",
                    "Did not compile",
                )
        // Compiling says the script is well formed; the doubt list says which calls are not in the index.
        val doubts = claims?.unconfirmed(compiled.script).orEmpty()
        val scene = compiled.scene
        // Lint warnings come first, then one per unconfirmed claim. The same list goes into both
        // the summary text and the widget payload.
        val warnings = SceneLint.warnings(compiled.script, compiled.scene) +
            doubts.map { "Not confirmed by the index, drawn dashed. $it" }
        val summary = buildString {
            // For example, id stairs with 3 blocks, 2 links and 1 step gives "Drawn: 3 parts, 2
            // arrows, 1 step. Place it with ::visual{stairs}."
            append(
                "Drawn: ${scene.blocks.size} parts, ${scene.links.size} arrows, " +
                    "${scene.steps.size} ${if (scene.steps.size == 1) "step" else "steps"}. " +
                    "Place it with ::visual{$id}.",
            )
            warnings.forEach { append("\n- $it") }
        }
        // A blank scene title falls back to the id for both the summary and the widget title.
        val title = scene.title.ifBlank { id }
        return ToolResult(
            content = summary,
            summary = "$title · ${scene.steps.size} ${if (scene.steps.size == 1) "step" else "steps"}",
            widget = WidgetResponse(
                id = "${context.turnId}:visual:$id",
                kind = "drawing",
                title = title,
                payload = mapOf(
                    "visual" to id,
                    "scene" to scene,
                    "script" to compiled.script,
                    "warnings" to warnings,
                ),
            ),
        )
    }

    /**
     * Parses to a tree first so each block's kind can be checked before binding. The kind is
     * trimmed only for the lookup, so a known kind keeps its text as written. Jackson errors
     * become a ToolFailure with a hint.
     */
    private fun read(text: String): SceneScript {
        try {
            val tree = Json.mapper.readTree(text)
            // A kind outside the look sheet is drawn plain.
            tree.path("blocks").filterIsInstance<ObjectNode>()
                .forEach { block ->
                    if (Looks.look(block.path("kind").asString("").trim()) == null) {
                        // Only object entries in blocks are checked; other entries are left for
                        // binding to accept or reject.
                        block.put("kind", PLAIN)
                    }
                }
            return Json.mapper.treeToValue(tree, SceneScript::class.java)!!
        } catch (e: JacksonException) {
            throw ToolFailure(
                "That is not a picture's script: ${e.originalMessage}",
                "send the script as JSON, the shape in the tool's description.",
            )
        }
    }

    companion object {
        const val NAME = "draw"
        /**
         * Ids are 1 to 40 letters, digits, hyphens or underscores, and matches needs the whole
         * string, so "my stairs" fails on its space.
         */
        private val VISUAL_ID = Regex("[A-Za-z0-9_-]{1,40}")
        /**
         * A single compiler, held in the companion, serves every DrawTool instance.
         */
        private val COMPILER = SceneCompiler(Looks)

        private const val PLAIN = "box"

        /** A script with no steps becomes one step that adds every block. */
        internal fun whole(script: SceneScript): SceneScript {
            if (script.steps.isNotEmpty()) return script
            // For example, blocks a and b with no steps and a blank title give one step titled
            // "The picture" that adds [a, b]. A script with any steps is returned unchanged.
            return script.copy(
                steps = listOf(
                    ScriptStep(title = script.title.ifBlank { "The picture" }, add = script.blocks.map { it.id }),
                ),
            )
        }
    }
}
