/*
 * Tests SceneDirector by feeding it scripted model turns: writing a scene, revising one, answering
 * a question, play mode, evidence checks, a scene that never compiles, and the ShowSceneTool chat
 * tool. The direct helper runs the director to completion. Each result passed to keep lands in
 * kept, and every notifier ending is recorded as a string in told, so the tests can check the
 * result, what was kept and what was reported.
 */
package com.altatix.scenedirector

import com.altatix.CONTEXT
import com.altatix.SCRIPT
import com.altatix.Scripted
import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.args
import com.altatix.calls
import com.altatix.chatagent.ToolFailure
import com.altatix.client.Json
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.say
import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence
import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript
import com.altatix.scenedirector.chat.ShowSceneTool
import dev.langchain4j.data.message.UserMessage
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SceneDirectorTest {
    /** Keeps what the director reports of its work. */
    private class Told : Notifier {
        /**
         * Each way a piece of work can end is recorded as one string, so tests compare the whole
         * sequence.
         */
        val said = mutableListOf<String>()
        override fun begin(work: Work) = object : Notifier.Working {
            override fun done(message: String?) { said += "done $message" }
            override fun failed(reason: String) { said += "failed $reason" }
            override fun cancelled() { said += "cancelled" }
        }
    }

    private val script = Json.mapper.readValue(SCRIPT, SceneScript::class.java)
    /**
     * The director's final JSON holds a summary, a view and why.
     */
    private val answer = """{"summary":"How an order is saved.","view":"relay","why":"It goes stage by stage."}"""
    /**
     * One tool call that writes the whole of SCRIPT.
     */
    private val write = calls("write_script" to mapOf("script" to SCRIPT))
    private val kept = mutableListOf<DirectorResult>()
    private val told = Told()

    /**
     * The second argument is an empty list. keep records each result and hands it back unchanged.
     */
    private fun direct(model: Scripted, request: DirectorRequest, evidence: (suspend (EvidenceRequest) -> List<LinkEvidence>)? = null) =
        runBlocking { SceneDirector(model.models, told, evidence = evidence).direct(request, emptyList(), keep = { kept += it; it }) }

    @Test
    fun `a written scene comes back compiled with the model's words and lint warnings, kept and reported done`() {
        // Three turns: write, lint, and a final answer wrapped in a ```json fence inside prose.
        // The director still reads the summary, view and why out of it.
        val model = Scripted(write, calls("lint_script" to mapOf()), say("Done:\n```json\n$answer\n```"))
        val result = direct(model, DirectorRequest("how an order is saved"))
        assertEquals("Placing an order", result.scene?.title)
        assertEquals(listOf("How an order is saved.", "It goes stage by stage."), listOf(result.summary, result.why))
        assertEquals(DirectorView.RELAY, result.view)
        // SCRIPT never puts audit on stage, so the lint pass warns about it.
        assertTrue(result.warnings.single().startsWith("audit is never what a step is about"))
        assertTrue(result.changed)
        assertEquals(listOf(result), kept)
        assertEquals(listOf("done null"), told.said)
        // The request after the write call carries that call's result, and its counts match
        // SCRIPT's 4 blocks and 2 steps.
        assertTrue(model.requests[1].messages().last().toString().contains("Applied. It compiles: 4 blocks, 2 steps."))
    }

    @Test
    fun `a revision edits the scene it was given`() {
        // The edits are passed as a JSON string holding an array of ops. set_heading changes only
        // the title.
        val edit = calls("edit_script" to mapOf("edits" to """[{"op":"set_heading","title":"Saving an order"}]"""))
        val result = direct(Scripted(edit, say(answer)), DirectorRequest("call it saving", DirectorMode.REVISE, script = script))
        assertEquals("Saving an order", result.scene?.title)
        assertTrue(result.changed)
    }

    @Test
    fun `a question is answered without touching or keeping the scene`() {
        // Only an answer and no tool calls: the script comes back equal to the one given, nothing
        // is kept, and the notifier reports "Answered".
        val model = Scripted(say("""{"answer":"The row is written first.","summary":"","view":"scene"}"""))
        val result = direct(model, DirectorRequest("why does it wait?", DirectorMode.REVISE, script = script))
        assertEquals("The row is written first.", result.answer)
        assertEquals(script, result.script)
        assertEquals(false, result.changed)
        assertTrue(kept.isEmpty())
        assertEquals(listOf("done Answered"), told.said)
    }

    @Test
    fun `only play may come without a goal, and nothing runs with AI off`() {
        val model = Scripted(say(answer))
        // A blank goal is accepted in PLAY. The prompt is the second message, after the system
        // text, and it begins with the play instruction.
        val played = direct(model, DirectorRequest(" ", DirectorMode.PLAY, script = script))
        assertEquals(false, played.changed)
        val prompt = (model.requests.single().messages()[1] as UserMessage).singleText()
        assertTrue(prompt.startsWith("Add a guess or a choice where the reader should stop and think.\n"))

        // Scripted() has no turns, so the 400 must be thrown before any model request is made.
        // Default AiSettings fail with code AI_OFF.
        assertEquals(400, assertFailsWith<DirectorException> { direct(Scripted(), DirectorRequest(" ")) }.status)
        val off = assertFailsWith<AiFailure> {
            runBlocking { SceneDirector(AiModels(AiSettings())).direct(DirectorRequest("x"), emptyList()) }
        }
        assertEquals("AI_OFF", off.code)
    }

    @Test
    fun `unconfirmed calls send the model back once, then stay as warnings`() {
        // Evidence finds nothing, so the api>db call claim is unconfirmed. After the first answer,
        // the third request (its user message second) sends the model back with that claim. After
        // the second answer, the claim stays as the last warning and the scene is still returned.
        val model = Scripted(write, say(answer), say(answer))
        val result = direct(model, DirectorRequest("how an order is saved"), evidence = { emptyList() })
        val retry = (model.requests[2].messages()[1] as UserMessage).singleText()
        assertTrue(retry.contains("The scene compiles, but the index does not confirm these calls:\n- link api>db claims a call"))
        assertEquals(
            "Not confirmed by the index, drawn dashed. link api>db claims a call, but api and db are not tied to code: " +
                "cite the function with cite, or take the claim off.",
            result.warnings.last(),
        )
        assertEquals("Placing an order", result.scene?.title)
    }

    @Test
    fun `a scene that never compiles gives its problems and no scene`() {
        // The written script has a block but no steps. The result has no scene, lists the problem,
        // and the notifier reports failure with the same text.
        val bad = calls("write_script" to mapOf("script" to """{"title":"x","blocks":[{"id":"a","label":"A","kind":"box"}]}"""))
        val result = direct(Scripted(bad, say(answer), say(answer)), DirectorRequest("how an order is saved"))
        assertNull(result.scene)
        assertEquals(listOf("steps: a scene needs at least one step"), result.problems)
        assertEquals(listOf("failed The scene did not compile: steps: a scene needs at least one step."), told.said)
    }

    @Test
    fun `show_scene puts the scene in the chat, or the director's words, and wants a goal`() = runBlocking {
        // Builds the tool over a fresh director, with an evidence function that finds nothing.
        val tool = { model: Scripted -> ShowSceneTool(SceneDirector(model.models), { emptyList() }) }
        // " Orders.kt" is a duplicate of "Orders.kt" once trimmed, so about ends up with one
        // entry. The widget id joins CONTEXT's two parts as "turn:call".
        val shown = tool(Scripted(write, say(answer))).call(args("goal" to "how an order is saved", "about" to listOf("Orders.kt", " Orders.kt")), CONTEXT)
        val widget = shown.widget!!
        assertEquals(listOf("scene", "turn:call", listOf("Orders.kt")), listOf(widget.kind, widget.id, widget.payload["about"]))
        assertIs<Scene>(widget.payload["scene"])
        assertEquals("Placing an order · 2 steps", shown.summary)

        // When the model only answers, no widget is made and the content quotes the director's
        // words.
        val words = tool(Scripted(say("""{"answer":"Hello! Ask me for a scene."}"""))).call(args("goal" to "hi"), CONTEXT)
        assertEquals("No scene was made. The scene director says: Hello! Ask me for a scene.", words.content)

        // With no goal, the call fails before the empty Scripted is ever asked.
        assertEquals("goal is required.", assertFailsWith<ToolFailure> { tool(Scripted()).call(args(), CONTEXT) }.message)
    }
}
