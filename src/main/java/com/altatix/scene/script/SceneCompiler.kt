/*
 * Checks a model-written script and builds the compiled scene in the same pass. Problems are
 * collected rather than thrown, so one compile reports all of them with 1-based paths such as
 * "steps[2].flows[1].link". Steps are built in order, each from the stage the one before left. A
 * play's ways run their own short step chains from their step's stage. A knob's variants each add
 * state onto the step's own state.
 */
package com.altatix.scene.script

import com.altatix.scene.look.Looks
import com.altatix.scene.model.CalloutKind
import com.altatix.scene.model.FlowKind
import com.altatix.scene.model.PlayKind
import com.altatix.scene.model.Scene
import com.altatix.scene.model.SceneBadge
import com.altatix.scene.model.SceneBlock
import com.altatix.scene.model.SceneCallout
import com.altatix.scene.model.SceneCounter
import com.altatix.scene.model.SceneFlow
import com.altatix.scene.model.SceneGate
import com.altatix.scene.model.SceneLink
import com.altatix.scene.model.SceneMetric
import com.altatix.scene.model.ScenePhase
import com.altatix.scene.model.ScenePin
import com.altatix.scene.model.ScenePlay
import com.altatix.scene.model.SceneStep
import com.altatix.scene.model.SceneVariant
import com.altatix.scene.model.SceneView
import com.altatix.scene.model.SceneWay

/**
 * Turns a script into a [Scene], or refuses it with every problem at once. The rules are the
 * ones ElementCatalog states.
 */
class SceneCompiler(private val looks: Looks) {

    fun compile(script: SceneScript): ScriptResult {
        // A fresh Run per call, so problems never carry over from an earlier compile.
        val run = Run(script)
        // The scene is built even when problems turn up; it is then dropped.
        val scene = run.scene()
        return if (run.problems.isEmpty()) ScriptResult.Compiled(script, scene) else ScriptResult.Refused(run.problems)
    }

    private inner class Run(val script: SceneScript) {
        /**
         * Problems in the order the checks met them.
         */
        val problems = mutableListOf<ScriptProblem>()
        /**
         * Ids as sets for lookup; duplicates collapse here and are reported by unique.
         */
        private val blocks = script.blocks.map { it.id }.toSet()
        /**
         * Keys are the link's id, else "from>to": a link from "api" to "db" with no id has key
         * "api>db".
         */
        private val links = script.links.map { it.key() }.toSet()

        fun scene(): Scene {
            // An empty list is reported but the pass goes on, so other problems are still
            // gathered.
            if (script.blocks.isEmpty()) fail("blocks", "a scene needs at least one block")
            if (script.steps.isEmpty()) fail("steps", "a scene needs at least one step")
            // A null or blank view means "floor"; the name must equal an enum name in lower case,
            // so "Floor" is reported and falls back to FLOOR.
            val view = kind<SceneView>("view", script.view?.ifBlank { null } ?: "floor") ?: SceneView.FLOOR
            script.blocks.forEachIndexed { i, b ->
                if (looks.look(b.kind) == null) fail("blocks[${i + 1}].kind", "${b.kind} is not a block kind: use one of ${looks.kinds.joinToString()}")
            }
            // Each duplicated id is reported once, under the list's path rather than an entry's.
            unique("blocks", script.blocks.map { it.id })
            unique("links", script.links.map { it.key() })
            unique("pins", script.pins.map { it.id })
            unique("zones", script.zones.map { it.id })
            unique("pages", script.pages.map { it.id })
            script.links.forEachIndexed { i, l ->
                block("links[${i + 1}].from", l.from)
                block("links[${i + 1}].to", l.to)
            }
            script.pins.forEachIndexed { i, p -> block("pins[${i + 1}].block", p.block) }
            script.zones.forEachIndexed { i, z -> blocks("zones[${i + 1}].blocks", z.blocks) }
            // More than seven phases is a problem, though all of them are still compiled.
            if (script.phases.size > 7) fail("phases", "there are ${script.phases.size} phases: seven at most")
            // The stage carried from step to step; the first step starts from nothing.
            var shown = emptyList<String>()
            // Each step's stage becomes the `before` of the next.
            val steps = script.steps.mapIndexed { i, s -> step("steps[${i + 1}]", s, shown).also { shown = it.shown } }
            return Scene(
                title = script.title,
                summary = script.summary,
                view = view,
                blocks = script.blocks.map { SceneBlock(it.id, it.label, it.kind) },
                links = script.links.map { SceneLink(it.key(), it.from, it.to) },
                steps = steps,
                pins = script.pins.map { ScenePin(it.block, it.text) },
                phases = script.phases.map { ScenePhase(it.name, it.does) },
            )
        }

        /** A step, given what was on stage before it. */
        private fun step(path: String, step: ScriptStep, before: List<String>): SceneStep {
            // Unknown ids in add or remove are reported but still take part in the stage below.
            blocks("$path.add", step.add)
            blocks("$path.remove", step.remove)
            // A given stage replaces the whole stage; otherwise before plus add, duplicates
            // dropped, removals filtered: before [a,b], add [b,c], remove [a] gives [a,b,c] then
            // [b,c].
            val shown = step.stage?.also { blocks("$path.stage", it) }
                ?: (before + step.add).distinct().filter { it !in step.remove }
            // An unknown focus id gets only the "no block" problem, since block returns false and
            // the stage check is skipped; a null focus is what is newly on stage, [c] in the
            // example above.
            val focus = step.focus?.onEachIndexed { i, id ->
                if (block("$path.focus[${i + 1}]", id) && id !in shown) fail("$path.focus[${i + 1}]", "$id is not on stage in this step: add it first")
            } ?: shown.filter { it !in before }
            blocks("$path.ghosts", step.ghosts)
            // With no phases declared, any phase name passes.
            step.phase?.let { phase ->
                if (script.phases.isNotEmpty() && script.phases.none { it.name == phase }) {
                    fail("$path.phase", "$phase is not a phase: use one of ${script.phases.joinToString { it.name }}")
                }
            }
            // Only the page's id is checked, not whether its html is written.
            step.page?.let { page ->
                if (script.pages.none { it.id == page }) fail("$path.page", "there is no page $page: write it with explain_page first")
            }
            // The base step holds stage, focus, ghosts and log; state adds flows, tags and the
            // rest.
            val own = state(
                SceneStep(step.title, step.body, shown, focus, ghosts = step.ghosts, log = step.log),
                path, step.flows, step.tags, step.alerts, step.counters, step.gates, step.metrics, step.callout,
            )
            // The play is checked against this step's own state, so predict answers and break
            // blocks must be on this step's stage.
            return own.copy(play = step.play?.let { play("$path.play", it, own) })
        }

        /** [into] with what a step, or a knob's variant, adds. */
        private fun state(
            into: SceneStep,
            path: String,
            flows: List<ScriptFlow>,
            tags: List<SceneBadge>,
            alerts: List<String>,
            counters: List<SceneCounter>,
            gates: List<SceneGate>,
            metrics: List<SceneMetric>,
            callout: ScriptCallout?,
        ): SceneStep {
            // Tags, counters and gates must name blocks; metrics are not checked.
            tags.forEachIndexed { i, t -> block("$path.tags[${i + 1}].block", t.block) }
            counters.forEachIndexed { i, c -> block("$path.counters[${i + 1}].block", c.block) }
            gates.forEachIndexed { i, g -> block("$path.gates[${i + 1}].block", g.block) }
            blocks("$path.alerts", alerts)
            // Lists are appended to `into`, so a variant keeps the step's own flows and tags; a
            // given callout replaces the earlier one, and an unknown callout kind is reported and
            // falls back to INSIGHT.
            return into.copy(
                flows = into.flows + flows.mapIndexed { i, f -> flow("$path.flows[${i + 1}]", f) },
                badges = into.badges + tags,
                alerts = into.alerts + alerts,
                counters = into.counters + counters,
                gates = into.gates + gates,
                metrics = into.metrics + metrics,
                callout = callout?.let { c -> SceneCallout(kind<CalloutKind>("$path.callout.kind", c.kind) ?: CalloutKind.INSIGHT, c.text) }
                    ?: into.callout,
            )
        }

        private fun flow(path: String, flow: ScriptFlow): SceneFlow {
            // A link with an id can be named only by that id, since its key is the id and not
            // "from>to".
            if (flow.link !in links) fail("$path.link", "there is no link ${flow.link}: name a link by its key, from>to or its id")
            // Over 24 characters is reported: a 30-character carry gives "... is 30 characters: 24
            // at most".
            if ((flow.carry?.length ?: 0) > 24) fail("$path.carry", "\"${flow.carry}\" is ${flow.carry?.length} characters: 24 at most")
            val kind = kind<FlowKind>("$path.kind", flow.kind ?: "request") ?: FlowKind.REQUEST
            return SceneFlow(flow.link, flow.reverse, flow.both, flow.carry, flow.back, kind)
        }

        /** The question asked at a step whose own state is [at]. */
        private fun play(path: String, play: ScriptPlay, at: SceneStep): ScenePlay? {
            // An unknown kind is reported and gives null, so the kind checks below are skipped;
            // ways and variants are still compiled for their problems, and the play comes out
            // null.
            val kind = kind<PlayKind>("$path.kind", play.kind)
            // A missing answer is never on stage, so a predict without one is reported.
            if (kind == PlayKind.PREDICT && play.answer !in at.shown) {
                fail("$path.answer", "the answer must be a block on stage in this step")
            }
            if (kind == PlayKind.BREAK && play.ways.size !in 1..4) fail("$path.ways", "a break takes 1 to 4 ways, not ${play.ways.size}")
            if (kind == PlayKind.KNOB && play.variants.size !in 2..5) {
                fail("$path.variants", "a knob takes 2 to 5 variants, not ${play.variants.size}")
            }
            // Ways are compiled whatever the kind, not only for a break.
            val ways = play.ways.mapIndexed { i, way ->
                val wayPath = "$path.ways[${i + 1}]"
                // A break way with no block is reported too.
                if (kind == PlayKind.BREAK && way.block !in at.shown) fail("$wayPath.block", "take down a block on stage in this step")
                if (way.steps.size !in 1..3) fail("$wayPath.steps", "a way takes 1 to 3 steps, not ${way.steps.size}")
                // Each way starts from this step's stage on its own; ways do not change the stage
                // of the main steps that follow.
                var shown = at.shown
                // Way steps go through step again, so they may carry plays of their own.
                SceneWay(way.block, way.label, way.steps.mapIndexed { j, s -> step("$wayPath.steps[${j + 1}]", s, shown).also { shown = it.shown } })
            }
            // Every variant builds on `at` alone; variants do not add onto each other.
            val variants = play.variants.mapIndexed { i, v ->
                SceneVariant(v.value, state(at, "$path.variants[${i + 1}]", v.flows, v.tags, v.alerts, v.counters, v.gates, v.metrics, v.callout))
            }
            // A missing label becomes "".
            return kind?.let { ScenePlay(it, play.prompt, play.answer, play.hints, ways, play.label.orEmpty(), variants) }
        }

        private fun fail(path: String, message: String) {
            problems += ScriptProblem(ScriptPath(path), message)
        }

        /** Whether [id] is a block; a problem at [path] when it is not. */
        private fun block(path: String, id: String): Boolean =
            (id in blocks).also { if (!it) fail(path, "there is no block $id") }

        /**
         * Paths name each entry, as in "steps[1].add[2]".
         */
        private fun blocks(path: String, ids: List<String>) = ids.forEachIndexed { i, id -> block("$path[${i + 1}]", id) }

        private fun unique(path: String, ids: List<String>) =
            ids.groupingBy { it }.eachCount().filterValues { it > 1 }.keys.forEach { fail(path, "two share the id $it: give each its own") }

        /** The kind named [id], or null with a problem listing the kinds there are. */
        private inline fun <reified E : Enum<E>> kind(path: String, id: String): E? =
            enumValues<E>().firstOrNull { it.name.lowercase() == id }
                ?: null.also { fail(path, "$id is not one of ${enumValues<E>().joinToString { it.name.lowercase() }}") }
    }
}
