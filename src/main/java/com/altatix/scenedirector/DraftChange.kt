package com.altatix.scenedirector

import com.altatix.scene.script.ScriptResult

/** The outcome of a draft change: whether it stuck, and what it compiled to. */
data class DraftChange(
    val applied: Boolean,
    val result: ScriptResult,
)
