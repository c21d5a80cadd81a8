package com.altatix.chatagent.maker

import com.altatix.ai.AiModels
import com.altatix.ai.agent.ToolRead
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolOutcome
import com.altatix.chatagent.ToolRegistry
import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import tools.jackson.databind.JsonNode
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * The tool loop: the model answers in text, or calls tools and reads their results, round after
 * round. Reading is what the tools outside [own] return; past [readBudget] characters such calls
 * are not run and [MakerWording.spent] is their result. The budget holds across every run.
 */
class MakerLoop(
    private val models: AiModels,
    private val tools: ToolRegistry,
    private val own: Set<String>,
    private val wording: MakerWording,
    private val readBudget: Int,
    private val onRead: (ToolRead) -> Unit,
    private val onResult: (ToolOutcome) -> Unit,
) {
    private val read = AtomicInteger()

    /** The model's text answer; after [rounds] rounds of tool calls it is asked to answer with no tools. */
    suspend fun run(system: String, prompt: String, rounds: Int): String? {
        val turn = "${wording.purpose}-${UUID.randomUUID()}"
        val specifications = tools.specifications()
        val messages = mutableListOf<ChatMessage>(SystemMessage.from(system), UserMessage.from(prompt))
        repeat(rounds) { round ->
            if (round == rounds - 1) messages += UserMessage.from(wording.lastRound)
            val reply = models.chat(ChatRequest.builder().messages(messages).toolSpecifications(specifications).build()).aiMessage()
            messages += reply
            if (!reply.hasToolExecutionRequests()) return reply.text()
            // The calls of one round run side by side; their results go back in the order asked.
            messages += coroutineScope {
                reply.toolExecutionRequests().map { request ->
                    val args = runCatching { Json.mapper.readTree(request.arguments()) }.getOrNull() ?: Json.mapper.createObjectNode()
                    onRead(ToolRead(request.name(), args))
                    async { answer(request, args, ToolContext(turn, request.id() ?: UUID.randomUUID().toString())) }
                }.awaitAll()
            }
        }
        messages += UserMessage.from(wording.answerNow)
        return models.chat(ChatRequest.builder().messages(messages).build()).aiMessage().text()
    }

    private suspend fun answer(request: ToolExecutionRequest, args: JsonNode, context: ToolContext): ToolExecutionResultMessage {
        val name = request.name()
        val host = name !in own
        val outcome = if (host && read.get() > readBudget) {
            ToolOutcome(name, null, wording.spent)
        } else {
            val timeout = (tools[name] as? AiTool)?.timeoutMillis ?: AiTool.TIMEOUT
            try {
                withTimeoutOrNull(timeout) { tools.call(name, args, context) }
                    ?.also { if (host) read.addAndGet(it.content.length) }
                    ?.let { ToolOutcome(name, it) }
                    ?: ToolOutcome(name, null, "$name took longer than ${timeout / 1000} seconds.\nNext: go on without it, or ask for less.")
            } catch (failure: ToolFailure) {
                ToolOutcome(name, null, "${failure.message}\nNext: ${failure.remedy}")
            }
        }
        onResult(outcome)
        val text = outcome.result?.let { result -> result.content + result.tell?.let { "\nNext: $it" }.orEmpty() }
        return ToolExecutionResultMessage.from(request, text ?: outcome.failure)
    }
}
