/*
 * Reviews the session's script only once it compiles. It runs the teaching lint on the compiled
 * script and scene and, when a ClaimCheck is given, collects the claimed calls that check cannot
 * confirm. A refused compile throws a ToolFailure carrying the compiler's verdict instead of
 * returning a result. Both lists come back as one text for the agent, with a short summary that
 * counts the unconfirmed calls.
 */
package com.altatix.scenedirector.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.scene.script.ScriptResult
import com.altatix.scenedirector.DirectorSession
import com.altatix.scenedirector.check.ClaimCheck
import com.altatix.scenedirector.check.SceneLint
import com.altatix.scenedirector.check.ScriptText

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/** Look at the scene once it compiles: how it teaches, and whether its arrows name real calls. */
internal class LintScriptTool(
    private val session: DirectorSession,
    /** Existence checks for claimed calls, or null to ask about teaching alone. */
    private val claims: ClaimCheck? = null,
) : AiTool {
    override val name = "lint_script"
    override val title = "Checking how it teaches"
    override val description =
        "Checks a scene that compiles for how well it explains (too many steps, long names, whole " +
            "classes cited, steps that neither move nor say anything, no question or no note where one " +
            "would help) and for whether each arrow that claims a call is a call in the code."
    override val parameters = JsonObjectSchema.builder().build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // With no ClaimCheck the doubts list is empty, so only teaching is checked.
        val (checks, doubts) = when (val result = session.compile()) {
            is ScriptResult.Compiled -> SceneLint.warnings(result.script, result.scene) to
                (claims?.unconfirmed(result.script) ?: emptyList<String>())
            is ScriptResult.Refused -> throw ToolFailure(
                ScriptText.verdict(result),
                "make it compile first.",
            )
        }
        val teaching =
            if (checks.isEmpty()) "Nothing to improve: it reads well."
            else checks.joinToString("\n") { "- $it" }
        // With no doubts this part is empty and the reply is the teaching text alone; otherwise
        // the list is followed by ClaimCheck.ADVICE.
        val calls = if (doubts.isEmpty()) ""
        else "\n\nThe index does not confirm these calls:\n" +
            doubts.joinToString("\n") { "- $it" } +
            "\n" + ClaimCheck.ADVICE
        // With three unconfirmed calls, for example, the summary reads "Checked how it teaches · 3
        // unconfirmed".
        return ToolResult(
            teaching + calls,
            if (doubts.isEmpty()) "Checked how it teaches" else "Checked how it teaches · ${doubts.size} unconfirmed",
        )
    }
}
