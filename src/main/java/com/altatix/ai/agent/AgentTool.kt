package com.altatix.ai.agent

import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A tool the model may call. The host's code tools are AgentTools. */
interface AgentTool {
    val name: String
    val description: String
    val parameters: JsonObjectSchema

    suspend fun call(args: JsonNode, context: ToolContext): ToolResult
}
