package com.altatix.scenedirector

import com.altatix.scene.script.SceneScript

/**
 * Only goal is required. A request that leaves the rest out is a WRITE for a "newcomer" audience.
 */
data class DirectorRequest(
    val goal: String,
    val mode: DirectorMode = DirectorMode.WRITE,
    val audience: String = "newcomer",
    // The learner's current script, if there is one.
    val script: SceneScript? = null,
    // What the view last showed, and what the learner has done since.
    val context: String = "",
    // The model name asked for, if any.
    val model: String? = null,
    // How long the model may think before it answers, if set.
    val thinking: String? = null,
)
