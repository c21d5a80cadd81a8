package com.altatix

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.chatagent.ToolContext
import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import tools.jackson.databind.JsonNode

/** A chat model that answers each request with the next of its [turns], and keeps the requests. */
class Scripted(vararg turns: AiMessage) : ChatModel {
    private val left = ArrayDeque(turns.toList())
    val requests = mutableListOf<ChatRequest>()

    override fun doChat(request: ChatRequest): ChatResponse {
        requests += request
        return ChatResponse.builder().aiMessage(left.removeFirst()).build()
    }

    /** The text of every tool result the model was sent. */
    fun toolResults(): List<String> =
        requests.last().messages().filterIsInstance<ToolExecutionResultMessage>().map { it.text() }

    val models get() = AiModels(AiSettings("http://localhost:1", null, "scripted")) { this }
}

fun say(text: String): AiMessage = AiMessage.from(text)

/** One round of tool calls, each a tool's name and its arguments. */
fun calls(vararg calls: Pair<String, Map<String, Any>>): AiMessage = AiMessage.from(
    calls.mapIndexed { i, (name, args) ->
        ToolExecutionRequest.builder().id("call$i").name(name).arguments(Json.mapper.writeValueAsString(args)).build()
    },
)

fun args(vararg pairs: Pair<String, Any>): JsonNode = Json.mapper.valueToTree(mapOf(*pairs))

val CONTEXT = ToolContext("turn", "call")

/** Two steps: a user asks a service, which writes to a database; the audit log is never on stage. */
const val SCRIPT = """{"title":"Placing an order","summary":"An order is saved.",
 "blocks":[{"id":"user","label":"Shopper","kind":"user"},{"id":"api","label":"Orders API","kind":"service"},
  {"id":"db","label":"Orders table","kind":"database"},{"id":"audit","label":"Audit log","kind":"queue"}],
 "links":[{"from":"user","to":"api","label":"posts"},{"from":"api","to":"db","label":"saves","claim":"call"}],
 "pins":[{"id":"n1","block":"db","text":"One row an order."}],
 "steps":[{"title":"The order arrives","add":["user","api"],"flows":["user>api"],"body":["The shopper posts the cart."]},
  {"title":"It is saved","add":["db"],"flows":[{"link":"api>db","kind":"write","carry":"order 42"}],
   "tags":[{"block":"db","text":"+1 row"}],"body":["The API writes the row."]}]}"""
