package com.altatix.scene.script

import com.altatix.scene.model.Scene

/** What a compile gives: the scene, or every problem found. */
sealed interface ScriptResult {
    data class Compiled(val script: SceneScript, val scene: Scene) : ScriptResult

    data class Refused(val problems: List<ScriptProblem>) : ScriptResult
}

/** Where a problem is, as "steps[3].flows[1]"; numbers count from 1, as the steps do. */
data class ScriptPath(val text: String) {
    override fun toString(): String = text

    companion object {
        /** The n-th edit of a run. */
        fun edit(n: Int): ScriptPath = ScriptPath("edit $n")
    }
}

/** A problem and where it is; prints as "path: message". */
data class ScriptProblem(val path: ScriptPath, val message: String) {
    override fun toString(): String = "$path: $message"
}
