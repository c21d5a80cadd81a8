package com.altatix.ai.agent

import tools.jackson.databind.JsonNode

/** A tool call the model made: the tool's name and its arguments. */
data class ToolRead(val name: String, val args: JsonNode)
