package com.altatix.scene.model

import com.fasterxml.jackson.annotation.JsonValue

/** A compiled scene: what the reader sees, step by step. The widget payloads carry it. */
data class Scene(
    val title: String,
    val summary: String,
    val view: SceneView,
    val blocks: List<SceneBlock>,
    val links: List<SceneLink>,
    val steps: List<SceneStep>,
    val pins: List<ScenePin>,
    val phases: List<ScenePhase>,
)

enum class SceneView(@get:JsonValue val id: String) { FLOOR("floor"), RELAY("relay") }

data class SceneBlock(val id: String, val label: String, val kind: String)

/** A link under its [id]: the script link's key. */
data class SceneLink(val id: String, val from: String, val to: String)

data class ScenePin(val block: String, val text: String)

data class ScenePhase(val name: String, val does: String)

/**
 * One step as shown: [shown] is every block on stage, [focus] what the step is about. A script's
 * tags are its badges.
 */
data class SceneStep(
    val title: String,
    val body: List<String> = emptyList(),
    val shown: List<String> = emptyList(),
    val focus: List<String> = emptyList(),
    val flows: List<SceneFlow> = emptyList(),
    val badges: List<SceneBadge> = emptyList(),
    val counters: List<SceneCounter> = emptyList(),
    val gates: List<SceneGate> = emptyList(),
    val ghosts: List<String> = emptyList(),
    val alerts: List<String> = emptyList(),
    val metrics: List<SceneMetric> = emptyList(),
    val callout: SceneCallout? = null,
    val play: ScenePlay? = null,
    val log: SceneLog? = null,
)

/** Dots along [link]; [reverse] runs it from its target, [both] is a round trip bringing [back]. */
data class SceneFlow(
    val link: String,
    val reverse: Boolean,
    val both: Boolean,
    val carry: String?,
    val back: String?,
    val kind: FlowKind,
)

enum class FlowKind(@get:JsonValue val id: String) {
    REQUEST("request"), WRITE("write"), HEAVY("heavy"), ERROR("error"), DROPPED("dropped"),
}

data class SceneBadge(val block: String, val text: String)

data class SceneCounter(val block: String, val label: String, val value: String)

data class SceneGate(val block: String, val open: Boolean)

data class SceneMetric(val label: String, val value: String)

data class SceneCallout(val kind: CalloutKind, val text: String)

enum class CalloutKind(@get:JsonValue val id: String) { INSIGHT("insight"), WARN("warn"), NEXT("next") }

/** A question for the reader: a predict's [answer], a pick's or break's [ways], a knob's [variants]. */
data class ScenePlay(
    val kind: PlayKind,
    val prompt: String,
    val answer: String?,
    val hints: List<String>,
    val ways: List<SceneWay>,
    val label: String,
    val variants: List<SceneVariant>,
)

enum class PlayKind(@get:JsonValue val id: String) { PREDICT("predict"), PICK("pick"), BREAK("break"), KNOB("knob") }

/** A way to follow: a break's [block] taken down, and the steps that follow. */
data class SceneWay(val block: String?, val label: String, val steps: List<SceneStep>)

/** A knob's value, and the step's own state with the variant's additions. */
data class SceneVariant(val value: String, val step: SceneStep)

/** A relay's log line: what happened, and how it ended. */
data class SceneLog(val subject: String, val outcome: String = "")
