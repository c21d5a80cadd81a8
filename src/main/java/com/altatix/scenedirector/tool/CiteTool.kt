/*
 * Attaches a range of source lines to one block of the director session's script. `call` reads the
 * block id, file path and line range from the JSON arguments and looks the block up in
 * `session.script`. It then asks the injected `lines` function how long the file is, checks the
 * range, and sends one `SetBlock` edit through `session.edit`. Each failed lookup, check or edit
 * throws `ToolFailure` with a hint for the model.
 */
package com.altatix.scenedirector.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.diagram.DiagramSource
import com.altatix.scene.script.ScriptBlock
import com.altatix.scene.script.edit.SetBlock
import com.altatix.scenedirector.DirectorSession

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * Ties a block to the lines of code it stands for, so the reader opens the source by clicking the block.
 * The file and the lines are checked before the block is changed.
 */
class CiteTool(
    private val session: DirectorSession,
    private val lines: suspend (path: String) -> Int?,
) : AiTool {
    override val name = "cite"
    override val title = "Citing the code"
    override val description =
        "Tie a block to the lines it stands for (a function's own lines, as read): " +
            "the reader opens them by clicking the block. The file and lines are checked."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("block", "The block's id.")
        .addStringProperty("file", "The file, as listed.")
        .addIntegerProperty("start_line", "The first line.")
        .addIntegerProperty("end_line", "The last line.")
        .required("block", "file", "start_line", "end_line")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val id = args.path("block").asString("")
        val file = args.path("file").asString("").trim()
        val start = args.path("start_line").asInt(0)
        // A missing `end_line` falls back to `start`, so the citation covers that single line.
        val end = args.path("end_line").asInt(start)

        val block: ScriptBlock = session.script.blocks.firstOrNull { it.id == id }
            ?: throw ToolFailure("There is no block $id.", "cite a block of the scene, by its id.")
        // `lines` gives the file's line count, or null when the path is not a file it knows.
        val count = lines(file)
            ?: throw ToolFailure("There is no file $file in the project.", "use a path as list_files or search_code gives it.")
        // For a 120-line file, 0..5 fails because 0 is below 1, and 40..30 fails because 40 is
        // outside 1..30. 10..130 fails because 130 is past the count.
        if (start !in 1..end || end > count) {
            throw ToolFailure("$file has lines 1 to $count; $start to $end is not within them.", "read the code again and cite its exact lines.")
        }

        // `copy` keeps the block's other fields and replaces only `source`. The session may still
        // refuse the edit, so `applied` is checked next.
        val change = session.edit(listOf(SetBlock(block.copy(source = DiagramSource(file, start, end)))))
        if (!change.applied) throw ToolFailure(DirectorTools.said(change), "read the script and cite the block again.")
        // The summary keeps only the name after the last slash: `src/a/B.kt` cited at 3 to 9 gives
        // "Cited B.kt:3".
        return ToolResult(
            content = "Cited $file:$start-$end on $id.",
            summary = "Cited ${file.substringAfterLast('/')}:$start",
        )
    }
}
