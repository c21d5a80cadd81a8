/*
 * Three director modes; Jackson writes each one as its id string.
 */
package com.altatix.scenedirector

import com.fasterxml.jackson.annotation.JsonValue

enum class DirectorMode(@get:JsonValue val id: String) {
    WRITE("write"),
    REVISE("revise"),
    PLAY("play"),
}
