/*
 * Tests MakerLoop by pairing a Scripted model, which replays canned turns and records each
 * request, with a Reader host tool that counts its runs. Each test builds a fresh loop, runs it
 * with a system text, a prompt and a round count, and then checks three things: what reached the
 * read and outcome callbacks, what tool results the model was sent back, and which tools each
 * request offered. Together the tests cover a normal tool call, the read budget, tool and lookup
 * failures, and what happens after the last round.
 */
package com.altatix.chatagent.maker

import com.altatix.Scripted
import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolRead
import com.altatix.calls
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolOutcome
import com.altatix.chatagent.ToolRegistry
import com.altatix.chatagent.ToolResult
import com.altatix.say
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.runBlocking
import tools.jackson.databind.JsonNode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MakerLoopTest {
    /**
     * The last three texts are markers the tests look for. "SPENT" comes back as a tool result
     * once the budget is passed, "LAST" is sent after the final round, and "NOW" goes with the
     * closing request. The first argument is the slot ExplainTest fills with the agent's id.
     */
    private val wording = MakerWording("test", "SPENT", "LAST", "NOW")

    /** A host tool that reads [size] characters, or fails when asked for "bad". */
    private class Reader(val size: Int) : AgentTool {
        // Counts every call, including ones that throw, so the budget test can show that a second
        // read never ran.
        var runs = 0
        override val name = "read_code"
        override val description = "Reads code."
        override val parameters: JsonObjectSchema = JsonObjectSchema.builder().addStringProperty("path").build()
        // The "bad" path throws a ToolFailure with a cause and a remedy, which the loop turns into
        // "cause\nNext: remedy" for the model.
        override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
            runs++
            if (args.path("path").asString() == "bad") throw ToolFailure("There is no file bad.", "list the files first.")
            // The tell text reaches the model after the content as "\nNext: keep going", as the
            // first test checks.
            return ToolResult("x".repeat(size), "Read", tell = "keep going")
        }
    }

    /**
     * The registry holds only this tool. The two callbacks append to the given lists, and the
     * defaults are fresh lists, so a test that does not pass them ignores them. The empty set sits
     * in the slot ExplainTest fills with DrawTool.NAME.
     */
    private fun loop(model: Scripted, tool: Reader, budget: Int = 1000, reads: MutableList<ToolRead> = mutableListOf(), outcomes: MutableList<ToolOutcome> = mutableListOf()) =
        MakerLoop(model.models, ToolRegistry(listOf(tool)), emptySet(), wording, budget, { reads += it }, { outcomes += it })

    @Test
    fun `a run calls the tool, hands its result back and returns the final text`() = runBlocking {
        // Two turns: one tool call, then final text. A third request would find the queue empty
        // and throw, so this also shows the loop stops after the text.
        val model = Scripted(calls("read_code" to mapOf("path" to "a.kt")), say("done"))
        val reads = mutableListOf<ToolRead>()
        val outcomes = mutableListOf<ToolOutcome>()
        val tool = Reader(3)
        assertEquals("done", loop(model, tool, reads = reads, outcomes = outcomes).run("system", "prompt", 5))
        assertEquals("a.kt", reads.single().args.path("path").asString())
        assertEquals("xxx", outcomes.single().result?.content)
        // toolResults reads only the last request, which here is the one that follows the single
        // tool call.
        assertEquals(listOf("xxx\nNext: keep going"), model.toolResults())
        // The first request offers exactly one tool specification, the Reader.
        assertEquals(1, model.requests.first().toolSpecifications().size)
    }

    @Test
    fun `once reading passes the budget a host tool is not run and the model reads the spent text`() = runBlocking {
        // Each read returns 50 characters against a budget of 40. The first read runs and passes
        // the budget, so the second call is answered with the spent text and the tool is never
        // invoked again.
        val model = Scripted(calls("read_code" to mapOf("path" to "a.kt")), calls("read_code" to mapOf("path" to "b.kt")), say("done"))
        val tool = Reader(50)
        loop(model, tool, budget = 40).run("system", "prompt", 5)
        assertEquals(1, tool.runs)
        assertEquals("SPENT", model.toolResults().last())
    }

    @Test
    fun `a tool failure reaches the model as its cause and the remedy after Next`() = runBlocking {
        // Both calls come in one round, and their results return in call order. The unknown tool's
        // remedy lists the registered tool names.
        val model = Scripted(calls("read_code" to mapOf("path" to "bad"), "nothing" to mapOf()), say("done"))
        loop(model, Reader(1)).run("system", "prompt", 5)
        assertEquals(
            listOf("There is no file bad.\nNext: list the files first.", "There is no tool nothing.\nNext: use one of: read_code."),
            model.toolResults(),
        )
    }

    @Test
    fun `a model still calling tools after the last round is told so, then asked to answer without tools`() = runBlocking {
        val read = calls("read_code" to mapOf("path" to "a.kt"))
        // With 2 rounds, both tool turns are used up. The second request ends with "LAST", and a
        // third request, carrying no tools and ending with "NOW", draws the plain answer.
        val model = Scripted(read, read, say("answer"))
        assertEquals("answer", loop(model, Reader(1)).run("system", "prompt", 2))
        assertEquals("LAST", (model.requests[1].messages().last() as UserMessage).singleText())
        val last = model.requests.last()
        assertEquals("NOW", (last.messages().last() as UserMessage).singleText())
        // Checks null or empty, since either can mean no tools were offered.
        assertTrue(last.toolSpecifications().isNullOrEmpty())
    }
}
