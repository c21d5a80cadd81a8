package com.altatix.ai

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.openai.OpenAiChatModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The configured chat models. [connect] builds the langchain4j model for the settings; by default
 * an OpenAI-compatible client, built on first use.
 */
class AiModels(
    val settings: AiSettings,
    private val connect: (AiSettings) -> ChatModel = ::openAi,
) {
    private val model by lazy { connect(settings) }

    /** The same models with the requested model name and thinking put in. */
    fun choosing(choice: ModelChoice): AiModels =
        AiModels(settings.copy(model = choice.model ?: settings.model, thinking = choice.thinking ?: settings.thinking), connect)

    /** One chat call; the blocking client runs off the caller's thread. */
    suspend fun chat(request: ChatRequest): ChatResponse = withContext(Dispatchers.IO) { model.chat(request) }

    companion object {
        fun openAi(settings: AiSettings): ChatModel = OpenAiChatModel.builder()
            .baseUrl(settings.baseUrl)
            .apiKey(settings.apiKey.orEmpty().ifBlank { "none" })
            .modelName(settings.model)
            .reasoningEffort(settings.thinking)
            .build()
    }
}
