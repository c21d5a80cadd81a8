package com.altatix.scenedirector

import com.altatix.scene.look.Looks
import com.altatix.scene.script.SceneCompiler
import com.altatix.scene.script.SceneScript
import com.altatix.scene.script.ScriptPath
import com.altatix.scene.script.ScriptProblem
import com.altatix.scene.script.ScriptResult
import com.altatix.scene.script.edit.ScriptEdit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A draft: one [SceneScript] held between changes, with its changes
 * serialised under a lock.
 *
 * The draft keeps its **whole** [SceneScript], not just its pages.
 *
 * @param onChange fired after every change lands, with the compile for the new
 *   script.
 */
class DirectorSession(
    start: SceneScript,
    val compiler: SceneCompiler = SceneCompiler(Looks),
    private val onChange: (SceneScript, ScriptResult) -> Unit = { _, _ -> },
) {
    // Volatile because compile() reads this without taking the lock.
    @Volatile
    var script: SceneScript = start
        private set

    private val lock = Mutex()

    /**
     * Replaces the whole script.
     *
     * A page that arrives blank (no `html`) keeps the HTML this session last
     * held for its id.
     */
    suspend fun write(script: SceneScript): DraftChange = lock.withLock {
        val previous = this.script.pages.associateBy { it.id }
        val preloaded = script.pages.map { page ->
            if (page.html.isNullOrBlank()) previous[page.id]?.let { page.copy(html = it.html) } ?: page else page
        }
        // A held page missing from the new script is kept rather than dropped.
        val retained = this.script.pages.filter { prior -> script.pages.none { it.id == prior.id } }
        // Incoming pages come first, in their order; held pages absent from the write follow, so a
        // write never drops a page.
        val replacement = script.copy(pages = preloaded + retained)
        this.script = replacement
        // Stored before compiling, so the write lands even when the compile reports problems.
        val result = compiler.compile(replacement)
        // Called while the lock is still held.
        onChange(replacement, result)
        DraftChange(applied = true, result = result)
    }

    /**
     * Applies edits in order and compiles the result. All or nothing: a bad
     * edit anywhere in the run leaves the draft exactly as it was.
     *
     * @return either the compiled result, or the problems the run ran into.
     */
    suspend fun edit(edits: List<ScriptEdit>): DraftChange = lock.withLock {
        var working = script
        val problems = mutableListOf<ScriptProblem>()
        // A failed edit doesn't stop the run: later edits still apply to the last good script, so
        // one refusal lists every problem.
        edits.forEachIndexed { index, edit ->
            try {
                working = edit.applyTo(working)
            } catch (failure: IllegalArgumentException) {
                problems += ScriptProblem(
                    path = ScriptPath.edit(index + 1),
                    message = failure.message ?: "it cannot be made",
                )
            }
        }
        if (problems.isNotEmpty()) return@withLock DraftChange(applied = false, result = ScriptResult.Refused(problems))

        // The held script changes only here, after every edit succeeded.
        script = working
        val result = compiler.compile(working)
        onChange(working, result)
        DraftChange(applied = true, result = result)
    }

    /** Compiles the held script without changing it. */
    fun compile(): ScriptResult = compiler.compile(script)
}
