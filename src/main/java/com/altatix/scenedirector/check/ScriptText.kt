/*
 * Turns a scene script and its compile result into readable text, and describes one compiled scene
 * step in words. script() writes a summary of the script's title, phases, blocks, links, zones,
 * notes, pages and one page of steps, formats each step through step(), and ends with
 * verdict(result). preview() finds a step by its 1-based number and passes it to a private
 * overload. That overload shows block ids as "label (kind)" and shows links by their two
 * endpoints. The object keeps no state beyond the STEPS_A_PAGE constant, so calls can come in any
 * order.
 */
package com.altatix.scenedirector.check

import com.altatix.scene.model.Scene
import com.altatix.scene.model.SceneStep
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptResult
import com.altatix.scene.script.ScriptStep

/**
 * Writes a script back to plain text, the way it is shown when someone asks to read it.
 */
object ScriptText {
    /** Steps printed at one read page. */
    const val STEPS_A_PAGE = 6

    /**
     * The page is 1-based, and out-of-range values are clamped rather than rejected; the text
     * always ends with the verdict, which is appended without a trailing newline.
     */
    fun script(script: SceneScript, result: ScriptResult, page: Int = 1): String = buildString {
        // A blank title prints as "(none)"; the summary follows after a middle dot only when it is
        // not blank.
        appendLine("Title: ${script.title.ifBlank { "(none)" }}" +
            (if (script.summary.isBlank()) "" else " · ${script.summary}"))
        if (!script.view.isNullOrBlank()) appendLine("View: ${script.view}")
        if (script.phases.isNotEmpty()) {
            val header = script.phases.map { p ->
                val verb = if (p.verb.isBlank()) "" else " (${p.verb})"
                val does = if (p.does.isBlank()) "" else " ${p.does}"
                // Provenance prints as " file:start-end" only when the phase has a source; blocks
                // use the same format below.
                val provenance = p.source?.let { " ${it.file}:${it.startLine}-${it.endLine}" }.orEmpty()
                "\"${p.name}\"$verb$does$provenance"
            }
            appendLine("Phases: " + header.joinToString("; "))
        }
        if (script.blocks.isEmpty()) appendLine("No blocks yet.") else {
            appendLine("Blocks: " + script.blocks.joinToString("; ") { b ->
                val where = b.source?.let { " ${it.file}:${it.startLine}-${it.endLine}" }.orEmpty()
                val path = b.path?.let { " path $it" }.orEmpty()
                "${b.id} (${b.kind}) \"${b.label}\"$where$path"
            })
        }
        if (script.links.isNotEmpty()) {
            appendLine("Links: " + script.links.joinToString("; ") {
                val label = if (it.label.isBlank()) "" else " \"${it.label}\""
                // The claim is checked with isNullOrBlank, so both null and blank claims print
                // nothing.
                val claim = if (it.claim.isNullOrBlank()) "" else " (claims a ${it.claim})"
                "${it.key()}$label$claim"
            })
        }
        if (script.zones.isNotEmpty()) {
            appendLine("Zones: " + script.zones.joinToString("; ") { z ->
                "${z.id} \"${z.label}\" [${z.blocks.joinToString()}]"
            })
        }
        if (script.pins.isNotEmpty()) {
            appendLine("Notes: " + script.pins.joinToString("; ") { "on ${it.block}: ${it.text}" })
        }
        if (script.pages.isNotEmpty()) {
            appendLine("Pages: " + script.pages.joinToString("; ") { p ->
                "${p.id} \"${p.title}\" ${if (p.html.isNullOrBlank()) "(not written)" else "(written)"}: ${p.goal}"
            })
        }
        // Steps are printed one page at a time; the requested page is clamped to the ones that exist.
        val pages = maxOf(1, (script.steps.size + STEPS_A_PAGE - 1) / STEPS_A_PAGE)
        // Example: with 13 steps, pages = max(1, (13 + 5) / 6) = 3; a request for page 7 becomes n
        // = 3, which drops 12 steps and prints one, numbered "Step 13".
        val n = page.coerceIn(1, pages)
        // Step numbers count across the whole script, not from 1 on each page.
        script.steps.drop((n - 1) * STEPS_A_PAGE).take(STEPS_A_PAGE).forEachIndexed { i, step ->
            appendLine("Step ${(n - 1) * STEPS_A_PAGE + i + 1}: ${step(step)}")
        }
        // With no steps, pages is still 1 and the loop prints nothing, so this line takes its
        // place.
        if (script.steps.isEmpty()) appendLine("No steps yet.")
        // The hint appears only when there is more than one page of steps.
        if (pages > 1) appendLine("Page $n of $pages of steps; read_script with page for the others.")
        append(verdict(result))
    }

    /**
     * A compiled result reports the block and step counts of the compiled scene; a refused one
     * lists each problem on its own line after "- ".
     */
    fun verdict(result: ScriptResult): String = when (result) {
        is ScriptResult.Compiled ->
            "It compiles: ${result.scene.blocks.size} blocks, ${result.scene.steps.size} steps."
        is ScriptResult.Refused ->
            "It does not compile yet:\n" + result.problems.joinToString("\n") { "- $it" }
    }

    /**
     * listOfNotNull drops each absent part, and the rest are joined with " · ". Focus is checked
     * only for null, so an empty focus list still prints "focus" with nothing after it.
     */
    fun step(step: ScriptStep): String = listOfNotNull(
        "\"${step.title}\"",
        step.phase?.takeIf { it.isNotBlank() }?.let { "in $it" },
        step.add.takeIf { it.isNotEmpty() }?.let { "add ${it.joinToString()}" },
        step.remove.takeIf { it.isNotEmpty() }?.let { "remove ${it.joinToString()}" },
        step.focus?.let { "focus ${it.joinToString()}" },
        step.flows.takeIf { it.isNotEmpty() }?.let { f ->
            "flows " + f.joinToString { l ->
                val back = if (l.reverse) " back" else ""
                val round = if (l.both) " round trip" else ""
                // Cargo is added only when carry is non-null; "back" and "round trip" come from
                // independent flags, so both can appear.
                val carry = if (l.carry == null) "" else " carrying ${l.carry}"
                "${l.link}$back$round$carry"
            }
        },
        step.play?.let { "asks (${it.kind}): ${it.prompt}" },
        step.peek?.let { "peeks ${it.block}" + (it.startLine?.let { from -> " $from-${it.endLine ?: from}" } ?: "") },
        step.log?.let { "logs: ${it.subject}${if (it.outcome.isBlank()) "" else " → ${it.outcome}"}" },
        step.page?.let { "shows page $it" },
        step.body.takeIf { it.isNotEmpty() }?.let { "says: ${it.joinToString(" ")}" },
    ).joinToString(" · ")

    /** What one step does, in words a person would say. */
    fun preview(scene: Scene, number: Int): String {
        // getOrNull returns null for 0, negative or too-large numbers. For example, number 0 on a
        // 4-step scene gives "There is no step 0; the scene has 4."
        val step = scene.steps.getOrNull(number - 1)
            ?: return "There is no step $number; the scene has ${scene.steps.size}."
        return preview(scene, step, "Step $number of ${scene.steps.size}")
    }

    private fun preview(scene: Scene, step: SceneStep, heading: String): String = buildString {
        // Maps block id to "label (kind)"; if ids repeat, the last block wins. Every lookup below
        // falls back to the raw id when it is not found.
        val name = scene.blocks.associate { it.id to "${it.label} (${it.kind})" }
        appendLine("$heading: ${step.title}")
        appendLine("On stage: " + step.shown.joinToString { name[it] ?: it })
        appendLine("About: " + step.focus.joinToString { name[it] ?: it })
        // Links are looked up by id; if ids repeat, the last link wins.
        val byId = scene.links.associateBy { it.id }
        if (step.flows.isNotEmpty()) {
            appendLine("Moving: " + step.flows.joinToString("; ") { f ->
                val link = byId[f.link]
                // An unknown link prints its own id as the source with an empty destination;
                // reverse swaps from and to.
                val (src, dst) = when {
                    link == null -> f.link to ""
                    f.reverse -> link.to to link.from
                    else -> link.from to link.to
                }
                val carry = f.carry?.let { ", carrying $it" } ?: ""
                // The return leg and its own cargo are shown only when the flow goes both ways.
                val back = if (f.both) ", and back" + (f.back?.let { " carrying $it" } ?: "") else ""
                "${name[src] ?: src} → ${name[dst] ?: dst} (${f.kind.id}$carry$back)"
            })
        } else {
            appendLine("Nothing moves.")
        }
        if (step.badges.isNotEmpty()) {
            appendLine("Tags: " + step.badges.joinToString { "${name[it.block] ?: it.block}: ${it.text}" })
        }
        if (step.counters.isNotEmpty()) {
            appendLine("Counting: " + step.counters.joinToString { "${name[it.block] ?: it.block} ${it.label} to ${it.value}" })
        }
        if (step.gates.isNotEmpty()) {
            appendLine("Gates: " + step.gates.joinToString { "${name[it.block] ?: it.block} ${if (it.open) "open" else "shut"}" })
        }
        if (step.ghosts.isNotEmpty()) appendLine("Ghosts: " + step.ghosts.joinToString { name[it] ?: it })
        if (step.body.isNotEmpty()) appendLine("Words: " + step.body.joinToString(" "))
        step.callout?.let { appendLine("Callout (${it.kind.id}): ${it.text}") }
        step.play?.let { play ->
            appendLine("Asks the reader (${play.kind.id}): ${play.prompt}" +
                (play.answer?.let { " · answer ${name[it] ?: it}" } ?: ""))
            for (way in play.ways) {
                // A way tied to a block is named by that block; otherwise it is named by its
                // quoted label.
                val head = way.block?.let { "Taking down ${name[it] ?: it}" } ?: "Way \"${way.label}\""
                appendLine("  $head: ${way.steps.joinToString(" → ") { it.title }}")
            }
            for (v in play.variants) {
                // Each variant lists its metrics, alerts and badges joined by "; ", or "as the
                // step" when all three are empty.
                val what = buildList {
                    if (v.step.metrics.isNotEmpty()) add(v.step.metrics.joinToString { "${it.label} ${it.value}" })
                    if (v.step.alerts.isNotEmpty()) add("in trouble: " + v.step.alerts.joinToString { name[it] ?: it })
                    if (v.step.badges.isNotEmpty()) add(v.step.badges.joinToString { "${name[it.block] ?: it.block}: ${it.text}" })
                }.joinToString("; ").ifEmpty { "as the step" }
                appendLine("  ${play.label} at ${v.value} (simulated): $what")
            }
        }
        // Only notes pinned to blocks on stage are shown, and append leaves the final line without
        // a newline.
        scene.pins.filter { it.block in step.shown }.let { pins ->
            if (pins.isNotEmpty()) append("Notes in view: " + pins.joinToString("; ") { "${name[it.block] ?: it.block}: ${it.text}" })
        }
    }
}
