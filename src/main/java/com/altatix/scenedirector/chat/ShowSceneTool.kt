/*
 * Turns a model's request for a scene into a run of the scene director and returns either an
 * inline scene widget or a prose reply. `call` validates the goal, cleans the `about` list, checks
 * that the director is available, builds the starting text with `context`, and passes it to
 * `director.direct` together with the code tools, the `lines` lookup and the `keep` hook. The
 * widget payload carries the full scene to the chat, while `describe` condenses the same scene
 * into text for the asking model. `codeTools` and `destination` are functions, so they are
 * evaluated again on every call.
 */
package com.altatix.scenedirector.chat

import com.altatix.ai.agent.AgentTool
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.client.response.WidgetResponse
import com.altatix.scene.model.Scene
import com.altatix.scenedirector.DirectorMode
import com.altatix.scenedirector.DirectorRequest
import com.altatix.scenedirector.DirectorResult
import com.altatix.scenedirector.DirectorView
import com.altatix.scenedirector.SceneDirector

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema

import tools.jackson.databind.JsonNode

/**
 * Puts a director scene into the chat: the asking model hands the director a
 * request, and the scene renders inline as a playable widget.
 */
class ShowSceneTool(
    private val director: SceneDirector,
    private val codeTools: () -> List<AgentTool>,
    private val lines: suspend (String) -> Int? = { null },
    private val destination: () -> (suspend (DirectorResult) -> DirectorResult) = { { it } },
) : AiTool {

    override val name: String = NAME

    override val title: String = "Directing a scene"

    override val description: String = "Put a scene in the chat: a short animated story the user plays " +
        "step by step, drawn from the code as blocks on an isometric floor, with what moves between them " +
        "(a request's path, a retry, a failure, a decision). The scene director reads the code itself and " +
        "writes it, which takes a minute. Use it when the user asks for a scene, a story or an animation " +
        "of how something works, or when an idea that happens in order is easier watched than read. Give " +
        "`goal` (what the scene explains) and `about` (the files, folders or symbol ids it is about)."

    // Ten minutes, which leaves ample room beyond the minute the description promises.
    override val timeoutMillis: Long = 600_000

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty(
            "goal",
            "What the scene explains, in the user's words: \"how a cart becomes a payment\", " +
                "\"what happens when the token expires\".",
        )
        .addProperty(
            "about",
            JsonArraySchema.builder()
                .description(
                    "The files, folders or symbol ids the scene is about, exactly as the tools " +
                        "showed them; empty to let the director find them.",
                )
                .items(JsonStringSchema.builder().build())
                .build(),
        )
        .required("goal")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // `path` yields a missing node rather than null, so an absent goal reads as the empty
        // string. Trimming makes a whitespace-only goal fail the same check.
        val goal = args.path("goal").asString("").trim()
        if (goal.isEmpty()) {
            throw ToolFailure("goal is required.", "say what the scene should explain, in a sentence.")
        }
        // A non-array `about` becomes an empty list. Entries are trimmed, blank ones are dropped,
        // and duplicates are removed with first order kept: [" a.kt", "", "a.kt", "b"] becomes
        // ["a.kt", "b"].
        val about = args.get("about")?.takeIf { it.isArray }?.mapNotNull {
            it.asString("").trim().takeIf { id -> id.isNotEmpty() }
        }.orEmpty().distinct()
        // This runs after argument checks, so a missing goal is reported even when AI is off.
        if (!director.available) {
            throw ToolFailure("Scenes need AI, which is off.", "answer in words.")
        }
        val request = DirectorRequest(
            goal = goal,
            mode = DirectorMode.WRITE,
            context = this.context(about),
        )
        // The factories are invoked here, so each scene gets the current tool list and keep hook.
        // `lines` is passed through unchanged.
        val result = director.direct(
            request = request,
            codeTools = codeTools(),
            lines = lines,
            keep = destination(),
        )
        val scene = result.scene
        if (scene == null) {
            // The director answered instead of writing a scene: hand its reply
            // back as prose rather than as an error.
            if (result.answer.isNotBlank()) {
                return ToolResult(
                    content = "No scene was made. The scene director says: ${result.answer}",
                    summary = "No scene: answered in words",
                )
            }
            // Only the first problem is quoted. With no problems, the message simply ends at
            // "compiles.".
            throw ToolFailure(
                "The scene director could not make a scene that compiles" +
                    result.problems.firstOrNull()?.let { ": $it" }.orEmpty() + ".",
                "answer in words, or show another card.",
            )
        }
        // The summary falls back to "Scene" for a blank title, giving for example "Scene · 5
        // steps". The widget title falls back to the user's goal instead.
        return ToolResult(
            content = describe(scene, result),
            summary = "${scene.title.ifBlank { "Scene" }} · ${scene.steps.size} steps",
            widget = WidgetResponse(
                id = Widgets.id(context),
                kind = "scene",
                title = scene.title.ifBlank { goal },
                payload = mapOf(
                    "scene" to scene,
                    "goal" to goal,
                    "about" to about,
                    "summary" to result.summary,
                    "view" to result.view.id,
                    "why" to result.why,
                    "warnings" to result.warnings,
                ),
            ),
            tell = "the scene is on screen and plays itself. Do not retell its steps; " +
                "say in a sentence or two what to watch for.",
        )
    }

    // The director starts from this text: where it was asked from, and the
    // places to read first.
    internal fun context(about: List<String>): String = buildString {
        // This sentence is always present, so the director knows the scene plays beside the chat
        // answer.
        append(
            "Asked from the main chat: the scene is played inside the conversation, " +
                "beside the assistant's answer.",
        )
        // The default separator is ", ". For example, ["a.kt", "b"] appends " It is about: a.kt,
        // b. Read these first." An empty list adds nothing, leaving the director to find its own
        // places.
        if (about.isNotEmpty()) append(" It is about: ${about.joinToString()}. Read these first.")
    }

    /**
     * Collapse the result for the asking model: the title, the blocks, each
     * step in words, and the director's caveats (a view it thought better, or
     * its warnings).
     */
    internal fun describe(scene: Scene, result: DirectorResult): String = buildString {
        append("The user now sees the scene \"${scene.title}\" playing in the chat: ")
        append("${scene.blocks.size} blocks, ${scene.steps.size} steps.").appendLine()
        if (result.summary.isNotBlank()) {
            appendLine("What it explains: ${result.summary}")
        }
        appendLine("Blocks: " + scene.blocks.joinToString("; ") { "${it.label} (${it.kind})" })
        // Steps are numbered from 1 for the reader. A step with body lines reads "Step 2: Retry ·
        // line one line two", and one without a body shows only its title.
        scene.steps.forEachIndexed { i, step ->
            val body = if (step.body.isEmpty()) "" else " · " + step.body.joinToString(" ")
            appendLine("Step ${i + 1}: ${step.title}$body")
        }
        // The director's reasoning is quoted only when it prefers the board view. Otherwise `why`
        // reaches only the widget payload.
        if (result.view == DirectorView.BOARD) {
            appendLine("The director would rather draw this as a board: ${result.why}")
        }
        if (result.warnings.isNotEmpty()) {
            appendLine("It may teach less well where: ${result.warnings.joinToString("; ")}")
        }
    }.trimEnd()

    companion object {
        // Other code can name this tool through the constant rather than an instance, since `name`
        // returns the same value.
        const val NAME = "show_scene"
    }
}
