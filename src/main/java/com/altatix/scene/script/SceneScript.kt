package com.altatix.scene.script

import com.altatix.diagram.DiagramSource
import com.altatix.scene.model.SceneBadge
import com.altatix.scene.model.SceneCounter
import com.altatix.scene.model.SceneGate
import com.altatix.scene.model.SceneLog
import com.altatix.scene.model.SceneMetric
import com.fasterxml.jackson.annotation.JsonCreator

/**
 * What the model writes, read from JSON in the shape ElementCatalog describes. Fields only a
 * drawing front end would use are not kept. `SceneScript("")` is the empty script.
 */
data class SceneScript(
    val title: String,
    val summary: String = "",
    /** floor or relay; null is floor. */
    val view: String? = null,
    val blocks: List<ScriptBlock> = emptyList(),
    val links: List<ScriptLink> = emptyList(),
    val steps: List<ScriptStep> = emptyList(),
    val zones: List<ScriptZone> = emptyList(),
    val pins: List<ScriptPin> = emptyList(),
    val phases: List<ScriptPhase> = emptyList(),
    val pages: List<ScriptPage> = emptyList(),
)

data class ScriptBlock(
    val id: String,
    val label: String,
    val kind: String,
    val source: DiagramSource? = null,
    val path: String? = null,
)

/** What can travel between two blocks, named by [key]. [claim] "call" says the code makes that call. */
data class ScriptLink(
    val from: String,
    val to: String,
    val label: String = "",
    val id: String? = null,
    val claim: String? = null,
) {
    /** The id, else "from>to". */
    fun key(): String = id ?: "$from>$to"
}

data class ScriptZone(val id: String, val label: String, val blocks: List<String>)

data class ScriptPin(val id: String, val block: String, val text: String)

data class ScriptPhase(
    val name: String,
    val verb: String = "",
    val does: String = "",
    val source: DiagramSource? = null,
)

/** An explainer page; [html] is written by the explainer agent, null until then. */
data class ScriptPage(val id: String, val title: String, val goal: String, val html: String? = null)

data class ScriptStep(
    val title: String,
    val phase: String? = null,
    val body: List<String> = emptyList(),
    val add: List<String> = emptyList(),
    val remove: List<String> = emptyList(),
    /** Every block on stage, in place of add and remove. */
    val stage: List<String>? = null,
    /** What the step is about; null is what it added. */
    val focus: List<String>? = null,
    val flows: List<ScriptFlow> = emptyList(),
    val tags: List<SceneBadge> = emptyList(),
    val alerts: List<String> = emptyList(),
    val metrics: List<SceneMetric> = emptyList(),
    val callout: ScriptCallout? = null,
    val counters: List<SceneCounter> = emptyList(),
    val gates: List<SceneGate> = emptyList(),
    val ghosts: List<String> = emptyList(),
    val peek: ScriptPeek? = null,
    val play: ScriptPlay? = null,
    val log: SceneLog? = null,
    val page: String? = null,
)

/** Dots along the link with key [link]; written as "from>to" or as an object. [kind] null is request. */
data class ScriptFlow @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
    val link: String,
    val reverse: Boolean = false,
    val kind: String? = null,
    val carry: String? = null,
    val both: Boolean = false,
    val back: String? = null,
) {
    companion object {
        @JvmStatic
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        fun of(link: String) = ScriptFlow(link)
    }
}

data class ScriptCallout(val kind: String, val text: String)

data class ScriptPeek(val block: String, val startLine: Int? = null, val endLine: Int? = null)

/** A question for the reader; which fields count depends on [kind]: predict, pick, break or knob. */
data class ScriptPlay(
    val kind: String,
    val prompt: String = "",
    val answer: String? = null,
    val hints: List<String> = emptyList(),
    val ways: List<ScriptWay> = emptyList(),
    val label: String? = null,
    val variants: List<ScriptVariant> = emptyList(),
)

data class ScriptWay(val label: String = "", val block: String? = null, val steps: List<ScriptStep> = emptyList())

/** A knob's value, and what it adds to the step's own state. */
data class ScriptVariant(
    val value: String,
    val metrics: List<SceneMetric> = emptyList(),
    val tags: List<SceneBadge> = emptyList(),
    val alerts: List<String> = emptyList(),
    val flows: List<ScriptFlow> = emptyList(),
    val counters: List<SceneCounter> = emptyList(),
    val gates: List<SceneGate> = emptyList(),
    val callout: ScriptCallout? = null,
)
