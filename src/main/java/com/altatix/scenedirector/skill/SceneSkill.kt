package com.altatix.scenedirector.skill

import com.altatix.scene.look.Looks

/**
 * How to direct with a scene: the craft notes a model needs to turn a question into a good
 * step list.
 */
object SceneSkill {

    /**
     * The few rules a good scene follows; the element details are in [shape].
     */
    const val PLAYBOOK: String = """A scene explains one idea the way a person at a whiteboard does: draw the parts once, then talk through them in order, pointing at what matters now and moving dots along what really travels.
- One idea per step, named in its title. Up to eight steps, then a last step showing the whole picture.
- Introduce the cast early; blocks never move. Bring a block on stage in the step it first matters.
- Short, descriptive names that read as one explanation: "Check the token", "Orders queue", "Retry with backoff". The code's own name (Handler.validateToken) goes in the block's detail, where the reader sees it when they click; and when the block is code, cite the function's own lines, not its class's or file's.
- An arrow that is a call in the code says so: claim "call", with both its blocks cited. It is checked against the index, and you are told when the code does not make that call. An arrow that is not a call (data moving, what happens next, a path you expect) has no claim.
- Move only what really travels: a call, a request, a message, a write, an answer (both, with back). Sequence with wait when one thing happens after another in the same step.
- Words: a line or two per step, only what the picture cannot say. Numbers come from evidence (a recording, a run, the schema) or from the worked example an idea is told on, never made up.
- Pin a note on a block wherever something is unclear or needs more explanation: why it is done this way, a trap, what the code assumes.
- Ask the reader at most every third step: a predict before a step whose answer is not obvious, a pick at a decision whose ways are worth following, a break where taking a part down shows what depends on it, a knob where the numbers change with load.
- End on what to remember (callout insight) or where to go next (callout next)."""

    /** All looks' kinds, joined: what a block may be. */
    fun kinds(): String = Looks.kinds.joinToString(", ")

    /** The script and step fields from [ElementCatalog], then the block kinds. */
    fun shape(): String = buildString {
        // Each entry becomes one "- field: what" line, such as "- title: short title". linkedMapOf
        // keeps insertion order, so fields appear in the catalog's reading order.
        appendLine("Script fields:")
        ElementCatalog.SCRIPT.forEach { (field, what) -> appendLine("- $field: $what") }
        // The step fields come after every script field, under their own header, so the two lists
        // never interleave.
        appendLine("Step fields:")
        ElementCatalog.STEP.forEach { (field, what) -> appendLine("- $field: $what") }
        // append, not appendLine: the text ends on this line with no trailing newline. The kinds
        // are joined by ", " in Looks.kinds' order and closed with a period.
        append("Block kinds: ${kinds()}.")
    }
}
