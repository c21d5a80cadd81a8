package com.altatix.chatagent

/**
 * Thrown by a tool: the model is told [cause], then `Next: ` and [remedy]. `cause` stays a plain
 * parameter, since Throwable has a cause of its own; it is the message.
 */
class ToolFailure(cause: String, val remedy: String) : RuntimeException(cause)
