package com.altatix.scenedirector

/**
 * A failure from the director that carries the status to answer with.
 */
class DirectorException(
    val status: Int,
    override val message: String,
) : RuntimeException(message)
