package com.altatix.chatagent

/** An agent: its tools, what it is told, and how many rounds it may take. */
interface Agent {
    val id: String
    val tools: ToolRegistry
    val instructions: String
    val rounds: Int
}
