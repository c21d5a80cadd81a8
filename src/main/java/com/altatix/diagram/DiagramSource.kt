package com.altatix.diagram

/** Lines of a file: what a block or a phase stands for. */
data class DiagramSource(val file: String, val startLine: Int, val endLine: Int)
