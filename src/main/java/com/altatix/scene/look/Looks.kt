package com.altatix.scene.look

/** The look sheet: the kinds a block may be drawn as. */
object Looks {
    /** The block kinds, in order. */
    val kinds: List<String> = listOf(
        "box", "user", "service", "database", "queue", "cache", "function", "class", "step", "decision", "value",
    )

    /** The kind as the sheet draws it, or null for a kind outside the sheet. */
    fun look(kind: String): String? = kind.takeIf { it in kinds }
}
