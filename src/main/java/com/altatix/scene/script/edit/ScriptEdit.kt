package com.altatix.scene.script.edit

import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.ScriptLink
import com.altatix.scene.script.ScriptPin
import com.altatix.scene.script.ScriptStep
import com.altatix.scene.script.ScriptZone
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * One change to a script, read from JSON by its `op`. An edit that cannot be made throws
 * IllegalArgumentException; what an edit leaves dangling is the compiler's to report.
 * Steps count from 1.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "op")
@JsonSubTypes(
    JsonSubTypes.Type(SetHeading::class, name = "set_heading"),
    JsonSubTypes.Type(SetBlock::class, name = "set_block"),
    JsonSubTypes.Type(RemoveBlock::class, name = "remove_block"),
    JsonSubTypes.Type(SetLink::class, name = "set_link"),
    JsonSubTypes.Type(RemoveLink::class, name = "remove_link"),
    JsonSubTypes.Type(SetStep::class, name = "set_step"),
    JsonSubTypes.Type(InsertStep::class, name = "insert_step"),
    JsonSubTypes.Type(RemoveStep::class, name = "remove_step"),
    JsonSubTypes.Type(MoveStep::class, name = "move_step"),
    JsonSubTypes.Type(SetPin::class, name = "set_pin"),
    JsonSubTypes.Type(RemovePin::class, name = "remove_pin"),
    JsonSubTypes.Type(SetZone::class, name = "set_zone"),
    JsonSubTypes.Type(RemoveZone::class, name = "remove_zone"),
)
sealed interface ScriptEdit {
    fun applyTo(script: SceneScript): SceneScript
}

data class SetHeading(val title: String? = null, val summary: String? = null) : ScriptEdit {
    override fun applyTo(script: SceneScript) = script.copy(title = title ?: script.title, summary = summary ?: script.summary)
}

/** Replaces the block with its id, or adds it. */
data class SetBlock(val block: ScriptBlock) : ScriptEdit {
    override fun applyTo(script: SceneScript) = script.copy(blocks = script.blocks.put(block) { it.id })
}

data class RemoveBlock(val id: String) : ScriptEdit {
    override fun applyTo(script: SceneScript) = script.copy(blocks = script.blocks.without(id, "block") { it.id })
}

/** Replaces the link with its key, or adds it. */
data class SetLink(val link: ScriptLink) : ScriptEdit {
    override fun applyTo(script: SceneScript) = script.copy(links = script.links.put(link) { it.key() })
}

data class RemoveLink(val key: String) : ScriptEdit {
    override fun applyTo(script: SceneScript) = script.copy(links = script.links.without(key, "link") { it.key() })
}

data class SetStep(val at: Int, val step: ScriptStep) : ScriptEdit {
    override fun applyTo(script: SceneScript) =
        script.copy(steps = script.steps.toMutableList().apply { set(index(at, size), step) })
}

/** Puts [step] at [at], from 1 to one past the last step. */
data class InsertStep(val at: Int, val step: ScriptStep) : ScriptEdit {
    override fun applyTo(script: SceneScript) =
        script.copy(steps = script.steps.toMutableList().apply { add(index(at, size + 1), step) })
}

data class RemoveStep(val at: Int) : ScriptEdit {
    override fun applyTo(script: SceneScript) =
        script.copy(steps = script.steps.toMutableList().apply { removeAt(index(at, size)) })
}

/** Takes the step at [from] out and puts it at [to]. */
data class MoveStep(val from: Int, val to: Int) : ScriptEdit {
    override fun applyTo(script: SceneScript) = script.copy(
        steps = script.steps.toMutableList().apply {
            val last = size
            add(index(to, last), removeAt(index(from, last)))
        },
    )
}

data class SetPin(val pin: ScriptPin) : ScriptEdit {
    override fun applyTo(script: SceneScript) = script.copy(pins = script.pins.put(pin) { it.id })
}

data class RemovePin(val id: String) : ScriptEdit {
    override fun applyTo(script: SceneScript) = script.copy(pins = script.pins.without(id, "pin") { it.id })
}

data class SetZone(val zone: ScriptZone) : ScriptEdit {
    override fun applyTo(script: SceneScript) = script.copy(zones = script.zones.put(zone) { it.id })
}

data class RemoveZone(val id: String) : ScriptEdit {
    override fun applyTo(script: SceneScript) = script.copy(zones = script.zones.without(id, "zone") { it.id })
}

/** The list index of step [at], which must be from 1 to [last]. */
private fun index(at: Int, last: Int): Int {
    require(at in 1..last) { "there is no step $at: steps count from 1 to $last" }
    return at - 1
}

/** The list with [item] in place of the one under the same key, or added at the end. */
private fun <T> List<T>.put(item: T, key: (T) -> String): List<T> =
    if (any { key(it) == key(item) }) map { if (key(it) == key(item)) item else it } else this + item

private fun <T> List<T>.without(id: String, what: String, key: (T) -> String): List<T> {
    require(any { key(it) == id }) { "there is no $what $id" }
    return filterNot { key(it) == id }
}
