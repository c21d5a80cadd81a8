package com.altatix.ai

/** A model name and a thinking effort asked for; null keeps the configured one. */
data class ModelChoice(val model: String?, val thinking: String?)
