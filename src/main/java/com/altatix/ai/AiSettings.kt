package com.altatix.ai

/**
 * Where the chat models are served: any OpenAI-compatible server. [thinking] goes to the reasoning
 * effort when set.
 */
data class AiSettings(
    val baseUrl: String? = null,
    val apiKey: String? = null,
    val model: String? = null,
    val thinking: String? = null,
) {
    /** True when a base URL and a model name are set. */
    val available: Boolean get() = !baseUrl.isNullOrBlank() && !model.isNullOrBlank()
}
