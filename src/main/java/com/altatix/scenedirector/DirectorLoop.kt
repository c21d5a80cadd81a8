/*
 * Builds one MakerLoop from the given models, tools and callbacks, adds the director's fixed
 * wording, and passes every run call straight to it.
 */
package com.altatix.scenedirector

import com.altatix.ai.AiModels
import com.altatix.ai.agent.ToolRead
import com.altatix.chatagent.ToolOutcome
import com.altatix.chatagent.ToolRegistry
import com.altatix.chatagent.maker.MakerLoop
import com.altatix.chatagent.maker.MakerWording

/**
 * The director's loop, a [MakerLoop] carrying the director's wording and budget.
 */
class DirectorLoop(
    models: AiModels,
    tools: ToolRegistry,
    own: Set<String>,
    onRead: (ToolRead) -> Unit,
    onResult: (ToolOutcome) -> Unit,
    readBudget: Int = READ_BUDGET,
) {
    /**
     * MakerLoop takes the budget before the two callbacks, so this argument order differs from the
     * constructor's.
     */
    private val loop = MakerLoop(models, tools, own, WORDING, readBudget, onRead, onResult)

    /**
     * Returns whatever the wrapped loop returns, null included.
     */
    suspend fun run(system: String, prompt: String, rounds: Int): String? = loop.run(system, prompt, rounds)

    companion object {
        const val PURPOSE = "scene-director"

        /**
         * The default reading budget for one scene.
         */
        const val READ_BUDGET = 120_000

        const val SPENT =
            "Not run: the reading budget for this scene is spent.\nNext: write or finish the scene from what you have read, with write_script or edit_script."

        const val LAST_ROUND =
            "This is your last round with tools. If the scene is not written and compiling, write it with write_script or fix it with edit_script now."

        // Asks for the same summary, view and why fields that DirectorResult carries.
        const val ANSWER_NOW =
            "Answer now with the JSON: summary, view, why."

        // Built once in the companion object, so every DirectorLoop shares these four texts.
        val WORDING =
            MakerWording(
                purpose = PURPOSE,
                spent = SPENT,
                lastRound = LAST_ROUND,
                answerNow = ANSWER_NOW,
            )
    }
}
