package com.altatix.scenedirector

import com.fasterxml.jackson.annotation.JsonValue

/**
 * A director view, serialised as its [id].
 */
enum class DirectorView(
    @get:JsonValue val id: String,
) {
    /**
     * JSON carries these ids, not the constant names, so renaming a constant leaves output
     * unchanged.
     */
    SCENE("scene"),
    RELAY("relay"),
    BOARD("board"),
}
