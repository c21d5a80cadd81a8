/*
 * Tests SceneCompiler on the shared SCRIPT and on variations of it built with copy. Each script is
 * read from JSON through the shared mapper, compiled, and then either the Compiled scene or the
 * Refused problem strings are compared. The tests cover per-step state built from add, stage and
 * remove, play variants and ways, a refusal that lists every fault in a fixed order, and relay
 * phases.
 */
package com.altatix.scene.script

import com.altatix.SCRIPT
import com.altatix.client.Json
import com.altatix.scene.look.Looks
import com.altatix.scene.model.FlowKind
import com.altatix.scene.model.SceneBadge
import com.altatix.scene.model.SceneView
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class SceneCompilerTest {
    /**
     * Looks supplies the block kinds, which the refusal message for an unknown kind lists in full.
     */
    private val compiler = SceneCompiler(Looks)

    private fun read(json: String) = Json.mapper.readValue(json, SceneScript::class.java)

    @Test
    fun `a script compiles into what each step shows and is about`() {
        // Step 1 adds user and api, and step 2 adds db, so the second step shows all three because
        // additions carry forward. No focus is written in the script, yet the compiled focus is
        // db.
        val scene = assertIs<ScriptResult.Compiled>(compiler.compile(read(SCRIPT))).scene
        val second = scene.steps[1]
        assertEquals(listOf("user", "api", "db"), second.shown)
        assertEquals(listOf("db"), second.focus)
        // A flow written as a bare "user>api" string with no kind compiles as REQUEST.
        assertEquals(FlowKind.REQUEST, scene.steps[0].flows.single().kind)
        with(second.flows.single()) { assertEquals(listOf("api>db", "order 42", FlowKind.WRITE), listOf(link, carry, kind)) }
        assertEquals("+1 row", second.badges.single().text)
        // SCRIPT names no view, and the compiled scene is FLOOR.
        assertEquals(SceneView.FLOOR, scene.view)
    }

    @Test
    fun `stage, remove, plays and knob variants carry the step's own state`() {
        // Two steps are appended. Step 3 uses stage to show only db, with a knob of two variants.
        // Step 4 adds api and removes db, with a pick way whose single step adds db back.
        val script = read(SCRIPT).let { s ->
            s.copy(
                steps = s.steps + ScriptStep(
                    title = "Only the database", stage = listOf("db"), focus = listOf("db"), alerts = listOf("db"),
                    play = ScriptPlay(
                        kind = "knob", label = "Orders",
                        variants = listOf(ScriptVariant("1k", alerts = listOf("db")), ScriptVariant("1M", tags = listOf(SceneBadge("db", "slow")))),
                    ),
                ) + ScriptStep(
                    title = "Back", add = listOf("api"), remove = listOf("db"),
                    play = ScriptPlay("pick", ways = listOf(ScriptWay("save", steps = listOf(ScriptStep("Save", add = listOf("db")))))),
                ),
            )
        }
        val steps = assertIs<ScriptResult.Compiled>(compiler.compile(script)).scene.steps
        // Before step 3, user, api and db are on stage. stage replaces that whole set, so only db
        // is shown.
        assertEquals(listOf("db"), steps[2].shown)
        // The variant's alerts [db] join the step's own alerts [db], and the duplicate is kept:
        // [db, db].
        assertEquals(listOf("db", "db"), steps[2].play!!.variants[0].step.alerts)
        assertEquals("slow", steps[2].play!!.variants[1].step.badges.single().text)
        // Starting from [db], adding api and removing db leaves [api].
        assertEquals(listOf("api"), steps[3].shown)
        // The way's step starts from its parent step's state [api] and adds db, giving [api, db].
        assertEquals(listOf("api", "db"), steps[3].play!!.ways.single().steps.single().shown)
    }

    @Test
    fun `a script with several faults is refused with every one listed`() {
        // Every part of this script breaks one rule. The expected order is view, blocks, links,
        // pins, zones, then each step's fields, and all paths count from 1. The link "a>b" fails
        // because links are named by key and the only link goes from a to ghost. The carry is 27
        // characters against a limit of 24.
        val script = read(
            """{"title":"t","view":"tree","blocks":[{"id":"a","label":"A","kind":"robot"},{"id":"a","label":"A2","kind":"box"}],
              "links":[{"from":"a","to":"ghost"}],"pins":[{"id":"p","block":"nope","text":"x"}],
              "zones":[{"id":"z","label":"Z","blocks":["b"]}],
              "steps":[{"title":"s","add":["a"],"focus":["b"],"page":"none",
                "flows":[{"link":"a>b","kind":"fast","carry":"a packet label far too long"}],
                "callout":{"kind":"tip","text":"x"},
                "play":{"kind":"predict","answer":"c"}},
               {"title":"s2","stage":["a"],"play":{"kind":"break","ways":[{"block":"zz","steps":[]}]}},
               {"title":"s3","play":{"kind":"knob","variants":[{"value":"1"}]}},
               {"title":"s4","play":{"kind":"quiz"}}]}""",
        )
        val problems = assertIs<ScriptResult.Refused>(compiler.compile(script)).problems.map { it.toString() }
        assertEquals(
            listOf(
                "view: tree is not one of floor, relay",
                "blocks[1].kind: robot is not a block kind: use one of ${Looks.kinds.joinToString()}",
                "blocks: two share the id a: give each its own",
                "links[1].to: there is no block ghost",
                "pins[1].block: there is no block nope",
                "zones[1].blocks[1]: there is no block b",
                "steps[1].focus[1]: there is no block b",
                "steps[1].page: there is no page none: write it with explain_page first",
                "steps[1].flows[1].link: there is no link a>b: name a link by its key, from>to or its id",
                "steps[1].flows[1].carry: \"a packet label far too long\" is 27 characters: 24 at most",
                "steps[1].flows[1].kind: fast is not one of request, write, heavy, error, dropped",
                "steps[1].callout.kind: tip is not one of insight, warn, next",
                "steps[1].play.answer: the answer must be a block on stage in this step",
                "steps[2].play.ways[1].block: take down a block on stage in this step",
                "steps[2].play.ways[1].steps: a way takes 1 to 3 steps, not 0",
                "steps[3].play.variants: a knob takes 2 to 5 variants, not 1",
                "steps[4].play.kind: quiz is not one of predict, pick, break, knob",
            ),
            problems,
        )
        // A script with neither blocks nor steps gets both emptiness problems, blocks first.
        val empty = assertIs<ScriptResult.Refused>(compiler.compile(SceneScript(""))).problems.map { it.toString() }
        assertEquals(listOf("blocks: a scene needs at least one block", "steps: a scene needs at least one step"), empty)
    }

    @Test
    fun `a relay names its phases and each step's phase must be one of them`() {
        // Eight phases, p1 to p8. The first relay uses only two of them.
        val phases = (1..8).map { ScriptPhase("p$it", does = "stage $it") }
        val relay = read(SCRIPT).let { it.copy(view = "relay", phases = phases.take(2), steps = it.steps.map { s -> s.copy(phase = "p1") }) }
        val scene = assertIs<ScriptResult.Compiled>(compiler.compile(relay)).scene
        assertEquals(SceneView.RELAY, scene.view)
        assertEquals(listOf("p1", "p2"), scene.phases.map { it.name })

        // Using all eight phases trips the limit of seven, which is reported first. "Setup" is not
        // a phase name, and the message lists all eight names because every phase is in the
        // script.
        val wrong = relay.copy(phases = phases, steps = relay.steps.map { it.copy(phase = "Setup") })
        val problems = assertIs<ScriptResult.Refused>(compiler.compile(wrong)).problems.map { it.toString() }
        assertEquals("phases: there are 8 phases: seven at most", problems.first())
        assertEquals("steps[1].phase: Setup is not a phase: use one of ${phases.joinToString { it.name }}", problems[1])
    }
}
