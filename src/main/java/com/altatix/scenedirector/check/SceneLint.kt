package com.altatix.scenedirector.check

import com.altatix.scene.model.Scene
import com.altatix.scene.model.SceneView
import com.altatix.scene.script.SceneScript

/**
 * The rules a storyboard has to keep to land on the first reading. Everything
 * here is bounded and can be answered without judgement: a cap on steps, on
 * words and on name length, and the constraints that keep the structure from
 * being dead weight. It returns warnings, not errors.
 */
object SceneLint {

    const val NAME = 28
    const val WORDS = 60

    /** Past this the cited span is a file, not a function. */
    const val CITED_LINES = 80

    /** Warnings for a storyboard about to be rendered, or to be called done. */
    fun warnings(script: SceneScript, scene: Scene): List<String> {
        val out = mutableListOf<String>()
        val steps = scene.steps.size
        val relay = scene.view == SceneView.RELAY

        // Length: at most eight steps, then one for the whole picture. A relay
        // is not held to this cap.
        if (!relay && steps > 9) {
            out += "It has $steps steps: at most eight, then the whole picture. " +
                "Merge steps that make one point."
        }

        // A relay is many stages down one rail: each step carries a log line,
        // and every phase is described.
        if (relay) {
            if (scene.phases.isEmpty()) {
                out += "A relay has a rail: name its phases, and each step's phase."
            }
            // One warning per step without a log, so a long relay can add many.
            scene.steps.forEachIndexed { i, step ->
                if (step.log == null) {
                    out += "Step ${i + 1} has no log line: say what happened and how it ended."
                }
            }
            for (phase in scene.phases) {
                if (phase.does.isBlank()) {
                    out += "Phase ${phase.name} does not say what it is for: one short line in does."
                }
            }
        }

        // Every box has to be lit in some step, or it sits at the edge of the
        // picture and never earns a word.
        val lit = scene.steps.flatMap { it.focus }.toSet()
        // Each block id is matched against every step's focus; one warning per unlit block.
        for (block in script.blocks) {
            if (block.id !in lit) {
                out += "${block.id} is never what a step is about: light it in the step " +
                    "that introduces it, or leave it out."
            }
        }

        // A name fits a box: the rule is a character cap on the label.
        for (block in script.blocks) {
            // Length counts UTF-16 chars, so 29 or more warns.
            if (block.label.length > NAME) {
                out += "${block.id}'s name is ${block.label.length} characters: give it a " +
                    "short name that reads in the story (\"Validate the token\"), and put " +
                    "the code's own name in its detail."
            }
        }

        // A cited span this long means the storyboard is pointing at a file,
        // not a function.
        for (block in script.blocks) {
            val span = block.source ?: continue
            // Both ends count: lines 10 to 89 are 80 lines and pass, 10 to 90 are 81 and warn.
            val lines = span.endLine - span.startLine + 1
            if (lines > CITED_LINES) {
                out += "${block.id} cites $lines lines " +
                    "(${span.file}:${span.startLine}-${span.endLine}): " +
                    "cite the function it stands for, not the whole class or file."
            }
        }

        scene.steps.forEachIndexed { i, step ->
            // A step with nothing to move and nothing to say is not one.
            if (step.flows.isEmpty() && step.body.isEmpty() && step.play == null) {
                out += "Step ${i + 1} neither moves nor says anything."
            }
            // Words are counted by splitting on whitespace.
            val words = step.body.sumOf { it.split(Regex("\\s+")).count(String::isNotBlank) }
            if (words > WORDS) {
                out += "Step ${i + 1} says $words words: let the picture carry it, keep the words to what it cannot show."
            }
            // A guess needs at least one hint.
            step.play?.let { p ->
                if (p.kind.id == "predict" && p.hints.isEmpty()) {
                    out += "Step ${i + 1}'s guess has no hint: give one that points without answering."
                }
            }
        }

        // The reaction rule, counted: one guessing question or choice per
        // longer storyboard is advice, not an error. A relay is not held to it.
        val plays = scene.steps.count { it.play != null }
        // Storyboards of fewer than four steps never get this warning.
        if (plays == 0 && steps >= 4 && !relay) {
            out += "No step asks the reader anything: one guess or choice makes it stick."
        }
        // Past one step in three the reader is taking a quiz instead.
        if (plays > (steps + 2) / 3) {
            out += "$plays of $steps steps ask the reader something: at most every third " +
                "step, or it stops being a story."
        }

        // A script with at least three cited blocks wants at least one note.
        if (script.pins.isEmpty() && script.blocks.count { it.source != null } >= 3) {
            out += "No notes: pin one where something needs more than the picture " +
                "(why it is done this way, what is easy to miss)."
        }

        return out
    }
}
