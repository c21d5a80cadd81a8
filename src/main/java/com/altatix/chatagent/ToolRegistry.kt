package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import dev.langchain4j.agent.tool.ToolSpecification
import tools.jackson.databind.JsonNode

/** The tools a model may call, by name. */
class ToolRegistry(tools: List<AgentTool>) {
    private val byName = tools.associateBy { it.name }

    val names: Set<String> get() = byName.keys

    operator fun get(name: String): AgentTool? = byName[name]

    /** What the model is told of each tool. */
    fun specifications(): List<ToolSpecification> = byName.values.map {
        ToolSpecification.builder().name(it.name).description(it.description).parameters(it.parameters).build()
    }

    suspend fun call(name: String, args: JsonNode, context: ToolContext): ToolResult =
        (this[name] ?: throw ToolFailure("There is no tool $name.", "use one of: ${names.joinToString()}."))
            .call(args, context)
}
