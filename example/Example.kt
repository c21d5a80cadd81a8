/*
 * Runs the library from the command line: the first argument picks one of four commands, and the
 * model server comes from the environment. An `explain` function wraps a fresh tool loop over the
 * explainer agent's tools. The scene director writes its pages through that same function. A
 * `lines` reader counts a file's lines only under the current folder. The result is printed as
 * plain text when it is a String, else as pretty JSON. AI, director and tool failures become one
 * line on stderr and exit code 1, and a bad command exits with 2.
 */
package example

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.maker.MakerLoop
import com.altatix.chatagent.maker.MakerWording
import com.altatix.client.Json
import com.altatix.scenedirector.DirectorException
import com.altatix.scenedirector.DirectorLoop
import com.altatix.scenedirector.DirectorRequest
import com.altatix.scenedirector.SceneDirector
import com.altatix.scenedirector.chat.ShowSceneTool
import com.altatix.scenedirector.explain.DrawTool
import com.altatix.scenedirector.explain.ExplainAgent
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.system.exitProcess

/**
 * The library's example: it does the host program's part. The model server comes from the
 * environment: AI_BASE_URL, AI_API_KEY, AI_MODEL and AI_THINKING.
 *
 *   direct REQUEST.json | show GOAL [ABOUT...] | draw ID SCRIPT.json | explain QUESTION
 */
fun main(args: Array<String>) = runBlocking {
    val models = AiModels(AiSettings(env("AI_BASE_URL"), env("AI_API_KEY"), env("AI_MODEL"), env("AI_THINKING")))
    val agent = ExplainAgent(DrawTool())
    // Each call builds a new MakerLoop, and the read counter is a field of the loop, so every
    // question starts its reading budget at zero. Calls to the draw tool are in `own`, so they
    // never count against it.
    val explain: suspend (String) -> String? = { question ->
        MakerLoop(models, agent.tools, setOf(DrawTool.NAME), EXPLAINING, DirectorLoop.READ_BUDGET, { err("explain: ${it.name} ${it.args}") }, {})
            .run(agent.instructions, question, agent.rounds)
    }
    // A null answer from the explainer becomes an empty page.
    val director = SceneDirector(models, pages = { task, where ->
        explain("Write the page as one HTML document, and answer with the HTML alone. $where\n$task").orEmpty()
    })
    // A file's lines, for a path under the current folder.
    val here = File(".").canonicalPath
    // canonicalFile resolves ".." and links before the prefix check, so the lookup gives null for
    // folders, missing files and paths that resolve outside `here`; useLines closes the file after
    // counting.
    val lines: suspend (String) -> Int? = { path ->
        File(path).canonicalFile.takeIf { it.isFile && it.path.startsWith(here) }?.useLines { it.count() }
    }
    // The same context serves every call, so a widget id from Widgets.id comes out as
    // "example:call".
    val context = ToolContext("example", "call")
    try {
        // With no arguments, firstOrNull is null and the usage branch runs; for "show", the goal
        // defaults to "" and every later argument is an "about".
        val out: Any? = when (args.firstOrNull()) {
            "direct" -> director.direct(
                Json.mapper.readValue(File(args[1]), DirectorRequest::class.java),
                codeTools = emptyList(),
                lines = lines,
                onRead = { err("tool: ${it.name} ${it.args}") },
                onDraft = { err("draft: \"${it.title}\", ${it.steps.size} steps") },
                onCast = { err("draft: \"${it.title}\" does not compile yet") },
            )
            "show" -> ShowSceneTool(director, { emptyList() }, lines)
                .call(Json.mapper.valueToTree(mapOf("goal" to args.getOrElse(1) { "" }, "about" to args.drop(2))), context)
            "draw" -> DrawTool().call(Json.mapper.valueToTree(mapOf("id" to args[1], "script" to File(args[2]).readText())), context)
            "explain" -> explain(args.drop(1).joinToString(" "))
            else -> {
                err("Commands: direct REQUEST.json | show GOAL [ABOUT...] | draw ID SCRIPT.json | explain QUESTION")
                // exitProcess returns Nothing, so this branch still gives `out` a type.
                exitProcess(2)
            }
        }
        // A null result is not a String, so it goes through the mapper and prints as "null".
        println(if (out is String) out else Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(out))
    } catch (failure: RuntimeException) {
        // Other runtime errors are rethrown with their stack trace; only these three become a
        // short message.
        if (failure !is AiFailure && failure !is DirectorException && failure !is ToolFailure) throw failure
        // For a ToolFailure the message is its cause; the remedy is not printed.
        err(failure.message.orEmpty())
        exitProcess(1)
    }
}

/**
 * Turn ids start with ExplainAgent.ID and a dash; `spent` replaces the result of non-draw calls
 * once reading passes the budget.
 */
private val EXPLAINING = MakerWording(
    purpose = ExplainAgent.ID,
    spent = "Not run: the reading budget is spent.\nNext: answer from what you have read.",
    lastRound = "This is your last round with tools: draw what is missing now.",
    answerNow = "Answer now, from what you have.",
)

/**
 * A blank variable counts as unset, so the setting is null.
 */
private fun env(name: String): String? = System.getenv(name)?.takeIf { it.isNotBlank() }

private fun err(text: String) = System.err.println(text)
