/*
 * Has an injected `pages` function write an explainer page and stores it in the session's script.
 * The call checks that id, title and goal are all given. It then asks `pages` for HTML, passing
 * the goal as the task and a sentence that places the page in the scene. On success it writes a
 * copy of the script holding the page; the returned text tells the agent to show it on a step
 * through edit_script.
 */
package com.altatix.scenedirector.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.scene.script.ScriptPage
import com.altatix.scenedirector.DirectorSession

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/** Write a page that shows an idea the floor cannot draw, and keep it in the scene's script. */
internal class ExplainPageTool(
    private val session: DirectorSession,
    private val pages: suspend (task: String, where: String) -> String?,
) : AiTool {
    override val name = "explain_page"
    override val title = "Writing an explainer page"
    override val description =
        "Have the explainer agent write a page that a step shows in place of the floor: something to " +
            "play with that the floor cannot draw (a guessing game, data moving through an algorithm, a " +
            "toy). Give id, title and goal (what it shows and how the reader plays with it); then show " +
            "it with page on a step (edit_script). It takes a minute; one or two a scene at most."
    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("id", "The page's id, as a step names it: \"guess\".")
        .addStringProperty("title", "What it explains, in a few words.")
        .addStringProperty("goal", "What it shows and how the reader plays with it, with the example to use.")
        .required("id", "title", "goal")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // A missing field reads as the "" default, and trimming turns a blank one into "" too, so
        // the check below refuses both.
        val id = args.path("id").asString("").trim()
        val title = args.path("title").asString("").trim()
        val goal = args.path("goal").asString("").trim()
        if (id.isEmpty() || title.isEmpty() || goal.isEmpty()) return ToolResult("Give id, title and goal.", "Not written")
        val where = "A page in the scene \"${session.script.title}\", titled \"$title\", shown at a step in place of the floor."
        // A null from `pages` means no page came back, so the script is left unchanged.
        val html = pages(goal, where)
            ?: return ToolResult("The page could not be written. Tell that step on the floor instead.", "Not written")
        // The script is read after the suspending `pages` call, so the copy builds on what the
        // session holds at the time of writing.
        val script = session.script
        // Dropping any page with the same id keeps ids unique: writing "guess" again replaces the
        // old page, and the new one goes to the end of the list.
        session.write(script.copy(pages = script.pages.filterNot { it.id == id } + ScriptPage(id, title, goal, html)))
        return ToolResult(
            "Page $id is written, checked and looked at. Show it with page \"$id\" on the step that " +
                "should play it (edit_script).",
            "Wrote page $id",
        )
    }
}
