/*
 * Tests DrawTool on its own and inside ExplainAgent. Direct calls check the widget, the summary
 * and the content for a picture script, and check which cases throw a ToolFailure and which return
 * a "did not compile" result. The last test runs a MakerLoop over the agent's tools to show that a
 * model's draw call produces a drawing outcome.
 */
package com.altatix.scenedirector.explain

import com.altatix.CONTEXT
import com.altatix.Scripted
import com.altatix.ai.agent.AgentTool
import com.altatix.args
import com.altatix.calls
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolOutcome
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.maker.MakerLoop
import com.altatix.chatagent.maker.MakerWording
import com.altatix.say
import com.altatix.scene.model.Scene
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.runBlocking
import tools.jackson.databind.JsonNode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ExplainTest {
    /**
     * The picture has no steps and uses "robot", which the compiler does not accept as a block
     * kind.
     */
    private val picture = """{"title":"Stairs","blocks":[{"id":"a","label":"A","kind":"robot"},{"id":"b","label":"B","kind":"value"}],
        "links":[{"from":"a","to":"b"}]}"""

    @Test
    fun `a picture with no steps draws as one step, an unknown kind as a box`() = runBlocking {
        // With CONTEXT, the id "stairs" becomes the widget id "turn:visual:stairs".
        val drawn = DrawTool().call(args("id" to "stairs", "script" to picture), CONTEXT)
        val widget = drawn.widget!!
        assertEquals(listOf("turn:visual:stairs", "drawing", "Stairs · 1 step"), listOf(widget.id, widget.kind, drawn.summary))
        val scene = widget.payload["scene"] as Scene
        // The single step shows every block.
        assertEquals(listOf("a", "b"), scene.steps.single().shown)
        // "robot" is drawn as box, while "value" is kept.
        assertEquals(listOf("box", "value"), scene.blocks.map { it.kind })
        // The content counts 2 parts and 1 arrows from the picture's blocks and links, and gives
        // the placement tag.
        assertTrue(drawn.content.startsWith("Drawn: 2 parts, 1 arrows, 1 step. Place it with ::visual{stairs}."))
    }

    @Test
    fun `a bad id or unreadable script is refused, a script that does not compile is answered`() = runBlocking {
        val draw = DrawTool()
        // An id containing a space is refused, and the remedy suggests a sample id.
        assertEquals("give an id such as \"stairs\".", assertFailsWith<ToolFailure> { draw.call(args("id" to "two words", "script" to picture), CONTEXT) }.remedy)
        // "{" cannot be read as a script, so the call throws rather than returning a result.
        assertTrue(assertFailsWith<ToolFailure> { draw.call(args("id" to "s", "script" to "{"), CONTEXT) }.message!!.startsWith("That is not a picture's script: "))
        // A script that parses but has no blocks is returned as a result listing the compile
        // problems, not thrown.
        val refused = draw.call(args("id" to "s", "script" to """{"title":"t","blocks":[]}"""), CONTEXT)
        assertEquals("Did not compile", refused.summary)
        assertTrue(refused.content.startsWith("Not drawn. It does not compile yet:\n- blocks: a scene needs at least one block"))
    }

    @Test
    fun `the explain agent holds draw beside the code tools and draws through the loop`() = runBlocking {
        val code = object : AgentTool {
            override val name = "read_code"
            override val description = "Reads code."
            override val parameters: JsonObjectSchema = JsonObjectSchema.builder().build()
            override suspend fun call(args: JsonNode, context: ToolContext) = ToolResult("fun main() {}", "Read")
        }
        // The agent's tools are the given code tool plus draw.
        val agent = ExplainAgent(DrawTool(), code = listOf(code))
        assertEquals(setOf("read_code", "draw"), agent.tools.names)
        val model = Scripted(calls("draw" to mapOf("id" to "stairs", "script" to picture)), say("Look:\n::visual{stairs}"))
        val outcomes = mutableListOf<ToolOutcome>()
        // draw's name fills the set slot. The wording texts are blank, the budget is 1000, and
        // reads are ignored.
        val loop = MakerLoop(model.models, agent.tools, setOf(DrawTool.NAME), MakerWording(agent.id, "", "", ""), 1000, {}, { outcomes += it })
        assertEquals("Look:\n::visual{stairs}", loop.run(agent.instructions, "explain the stairs", agent.rounds))
        assertEquals("drawing", outcomes.single().result?.widget?.kind)
        // The first message carries the agent's instructions, which give the ::visual{id}
        // placement syntax.
        assertTrue(model.requests.first().messages().first().toString().contains("::visual{id}"))
    }
}
