package com.altatix.scenedirector

import com.altatix.scene.model.Scene
import com.altatix.scene.script.SceneScript

/**
 * changed defaults to true, so a turn that leaves the scene alone must pass false. warnings,
 * problems and answer default to empty.
 */
data class DirectorResult(
    val script: SceneScript?,
    val scene: Scene?,
    // What the director did, and what the learner sees now.
    val summary: String,
    val view: DirectorView,
    // Why the director did it.
    val why: String,
    // What was reported after the edit.
    val warnings: List<String> = emptyList(),
    // Compile errors or an error trace, when the script would not build.
    val problems: List<String> = emptyList(),
    // A direct answer to the learner's question, empty when there is none.
    val answer: String = "",
    // Whether the scene changed this turn.
    val changed: Boolean = true,
)
