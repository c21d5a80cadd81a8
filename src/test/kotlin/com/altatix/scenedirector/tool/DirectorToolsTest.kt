/*
 * Tests the scene director's tools against a DirectorSession built from the SCRIPT fixture. Each
 * test calls a tool with args and CONTEXT, then checks the reply's content or summary, and for
 * tools that edit, it also checks session.script. A tool that refuses throws ToolFailure, and the
 * failure helper returns it so its message and remedy can be checked. Some tests first put the
 * session into a given state with session.write.
 */
package com.altatix.scenedirector.tool

import com.altatix.CONTEXT
import com.altatix.SCRIPT
import com.altatix.args
import com.altatix.chatagent.ToolFailure
import com.altatix.client.Json
import com.altatix.diagram.DiagramSource
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptStep
import com.altatix.scenedirector.DirectorSession
import com.altatix.scenedirector.check.ClaimCheck
import com.altatix.scenedirector.skill.Recipes
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class DirectorToolsTest {
    private val script = Json.mapper.readValue(SCRIPT, SceneScript::class.java)
    /**
     * The tools read and replace the script through this session, so later assertions look at
     * session.script rather than at script.
     */
    private val session = DirectorSession(script)

    /**
     * Runs a suspending tool call to completion and returns the ToolFailure it must throw. If the
     * call returns normally, assertFailsWith fails the test.
     */
    private fun failure(block: suspend () -> Unit) = assertFailsWith<ToolFailure> { runBlocking { block() } }

    @Test
    fun `cite ties a block to lines the file has, and refuses others`() = runBlocking {
        // This line-count lookup gives src/Orders.kt 40 lines and returns null for any other file.
        val cite = CiteTool(session) { if (it == "src/Orders.kt") 40 else null }
        val cited = cite.call(args("block" to "api", "file" to "src/Orders.kt", "start_line" to 12, "end_line" to 30), CONTEXT)
        assertEquals("Cited src/Orders.kt:12-30 on api.", cited.content)
        assertEquals(DiagramSource("src/Orders.kt", 12, 30), session.script.blocks.first { it.id == "api" }.source)
        assertEquals(
            "src/Orders.kt has lines 1 to 40; 12 to 50 is not within them.",
            failure { cite.call(args("block" to "api", "file" to "src/Orders.kt", "start_line" to 12, "end_line" to 50), CONTEXT) }.message,
        )
        // The unknown block is reported, even though file "a" has no line count either.
        assertEquals("There is no block zz.", failure { cite.call(args("block" to "zz", "file" to "a", "start_line" to 1), CONTEXT) }.message)
    }

    @Test
    fun `edit_script applies a run of edits, or none of them when one cannot be made`() = runBlocking {
        val edit = EditScriptTool(session)
        // Traced from the fixture, the steps go [arrives, saved] → insert Cached at 3 → move 3 to
        // 2 gives [arrives, Cached, saved] → set_step 3 renames saved to Saved. Extra is inserted
        // and then removed again. Link gone, zone y and block audit are all removed, and cache is
        // added.
        val edits = """[{"op":"set_heading","title":"Saving"},{"op":"set_block","block":{"id":"cache","label":"Cache","kind":"cache"}},
            {"op":"set_link","link":{"from":"api","to":"cache"}},{"op":"set_link","link":{"id":"gone","from":"api","to":"db"}},
            {"op":"insert_step","at":3,"step":{"title":"Cached","add":["cache"],"flows":["api>cache"]}},
            {"op":"move_step","from":3,"to":2},{"op":"set_step","at":3,"step":{"title":"Saved","add":["db"],"flows":["api>db"]}},
            {"op":"insert_step","at":1,"step":{"title":"Extra"}},{"op":"remove_step","at":1},
            {"op":"set_pin","pin":{"id":"n2","block":"cache","text":"Warm."}},{"op":"remove_pin","id":"n1"},
            {"op":"set_zone","zone":{"id":"z","label":"Store","blocks":["db"]}},{"op":"set_zone","zone":{"id":"y","label":"Y","blocks":[]}},
            {"op":"remove_zone","id":"y"},{"op":"remove_link","key":"gone"},{"op":"remove_block","id":"audit"}]"""
        // Four blocks remain: the fixture's user, api, db and audit, plus cache, minus audit.
        assertEquals("Applied. It compiles: 4 blocks, 3 steps.", edit.call(args("edits" to edits), CONTEXT).content)
        with(session.script) {
            assertEquals("Saving", title)
            assertEquals(listOf("The order arrives", "Cached", "Saved"), steps.map { it.title })
            // The new api>cache link comes after the links that were already there, and gone is
            // not listed.
            assertEquals(listOf("user>api", "api>db", "api>cache"), links.map { it.key() })
            assertEquals(listOf("n2", "z"), pins.map { it.id } + zones.map { it.id })
        }

        val before = session.script
        // Edit 1 is valid on its own, but edits 2 and 3 fail, so the whole batch is dropped. The
        // step range 1 to 3 is the one left by the previous batch.
        val bad = """[{"op":"set_heading","title":"Lost"},{"op":"remove_block","id":"zz"},{"op":"move_step","from":1,"to":9}]"""
        assertEquals(
            "Not applied: nothing changed. It does not compile yet:\n- edit 2: there is no block zz\n- edit 3: there is no step 9: steps count from 1 to 3",
            edit.call(args("edits" to bad), CONTEXT).content,
        )
        // Because a failed batch is all or nothing, the script is equal to the one before the
        // call.
        assertEquals(before, session.script)
        // An unknown op cannot be read as an edit, so it throws instead of being reported as a
        // compile error.
        assertTrue(failure { edit.call(args("edits" to """[{"op":"paint"}]"""), CONTEXT) }.message!!.startsWith("That is not a list of edits: "))
    }

    @Test
    fun `preview_step says what the reader sees, once the scene compiles`() = runBlocking {
        // The fixture has two steps, so this is the last one.
        val preview = PreviewStepTool(session).call(args("step" to 2), CONTEXT)
        assertTrue(preview.content.startsWith("Step 2 of 2: It is saved\nOn stage: Shopper (user), Orders API (service), Orders table (database)\n"))
        assertTrue(preview.content.contains("Moving: Orders API (service) → Orders table (database) (write, carrying order 42)"))
        // With no steps the scene does not compile, and both lint and preview refuse with the
        // compile errors.
        session.write(script.copy(steps = emptyList()))
        assertEquals("make it compile first.", failure { LintScriptTool(session).call(args(), CONTEXT) }.remedy)
        assertTrue(failure { PreviewStepTool(session).call(args("step" to 1), CONTEXT) }.message!!.contains("- steps: a scene needs at least one step"))
    }

    @Test
    fun `read_script shows the steps a page at a time`() = runBlocking {
        // This adds steps 3 to 8, so there are eight steps. Page 2 starts at step 7, which fits
        // six steps per page.
        session.write(script.copy(steps = script.steps + (3..8).map { ScriptStep("Step $it", body = listOf("more")) }))
        val page = ReadScriptTool(session).call(args("page" to 2), CONTEXT).content
        assertTrue(page.contains("Step 7: \"Step 7\" · says: more\nStep 8: \"Step 8\" · says: more\nPage 2 of 2 of steps"))
        assertTrue(!page.contains("Step 6:"))
    }

    @Test
    fun `lint_script names what teaches badly and the calls the index does not confirm`() = runBlocking {
        // A ClaimCheck that confirms nothing leaves the api>db call unconfirmed, and the summary
        // counts it.
        val lint = LintScriptTool(session, ClaimCheck { emptyList() }).call(args(), CONTEXT)
        assertTrue(lint.content.startsWith("- audit is never what a step is about"))
        assertTrue(lint.content.contains("The index does not confirm these calls:\n- link api>db claims a call"))
        assertEquals("Checked how it teaches · 1 unconfirmed", lint.summary)
    }

    @Test
    fun `explain_page keeps the written page in the script`() = runBlocking {
        val pages = ExplainPageTool(session) { goal, _ -> "<p>$goal</p>" }
        val written = pages.call(args("id" to "guess", "title" to "Guess", "goal" to "guess the row"), CONTEXT)
        assertTrue(written.content.startsWith("Page guess is written"))
        assertEquals("<p>guess the row</p>", session.script.pages.single().html)
        // Missing fields get a plain reply, not a ToolFailure, and no page is added.
        assertEquals("Give id, title and goal.", pages.call(args("id" to "x"), CONTEXT).content)
    }

    @Test
    fun `use_recipe answers each playbook and refuses an unknown one with the list`() = runBlocking {
        // Every recipe id must give a playbook with the same heading.
        for (id in Recipes.IDS) {
            val told = UseRecipeTool().call(args("recipe" to id), CONTEXT).content
            assertTrue(told.startsWith("# Telling it as $id\nRead: "), id)
        }
        assertTrue(Recipes.of("relay")!!.playbook.contains("view is relay"))
        // The remedy lists the known ids, joined with joinToString's default ", ".
        assertEquals("use one of: ${Recipes.IDS.joinToString()}.", failure { UseRecipeTool().call(args("recipe" to "poem"), CONTEXT) }.remedy)
    }
}
