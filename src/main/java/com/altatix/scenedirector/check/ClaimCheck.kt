package com.altatix.scenedirector.check

import com.altatix.scene.evidence.EvidenceBlock
import com.altatix.scene.evidence.EvidenceKind
import com.altatix.scene.evidence.EvidenceLink
import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence
import com.altatix.scene.script.SceneScript

/**
 * Checks the links in a script that claim a call. Every block and every such
 * link is sent to the evidence source, which answers with what it found for
 * each link. A link that gets no record back, or only an inferred one, is
 * named as unconfirmed.
 */
class ClaimCheck(private val evidence: suspend (EvidenceRequest) -> List<LinkEvidence>) {

    /**
     * Messages for the links claiming a call that the evidence does not
     * confirm; empty when every such link is confirmed or none claims a call.
     */
    suspend fun unconfirmed(script: SceneScript): List<String> {
        // Only a claim that is exactly "call" after trimming counts; a null claim or any other
        // spelling or case is skipped.
        val claimed = script.links.filter { it.claim?.trim() == "call" }
        // With no claimed links the evidence source is never called.
        if (claimed.isEmpty()) return emptyList()

        val blocks = script.blocks.associateBy { it.id }
        // All blocks are sent, not only those on claimed links; each link goes by its key(), which
        // is also how answers are matched back.
        val request = EvidenceRequest(
            blocks = script.blocks.map { EvidenceBlock(it.id, it.label, it.source) },
            links = claimed.map { EvidenceLink(it.key(), it.from, it.to) },
        )
        // If two records name the same link, the last one wins.
        val found = evidence(request).associateBy { it.link }

        // Messages keep the order of the claimed links; confirmed links drop out.
        return claimed.mapNotNull { link ->
            val key = link.key()
            val ev = found[key]
            // A block you never cited has no code for the path to run
            // through: name that before asking why no call could be
            // shown there.
            val uncited = listOf(link.from, link.to).filter { blocks[it]?.source == null }
            when {
                // An inferred record carries its own reason; any other record
                // confirms the call.
                ev != null && ev.kind == EvidenceKind.INFERRED ->
                    "link $key: ${ev.why}"
                ev != null -> null
                // An endpoint id with no block counts as uncited too, since its lookup yields no
                // source.
                uncited.isNotEmpty() ->
                    "link $key claims a call, but ${uncited.joinToString(" and ")} " +
                        (if (uncited.size == 1) "is" else "are") +
                        " not tied to code: cite the function with cite, or take the claim off."
                else ->
                    "link $key claims a call, but the lines its two blocks cite hold no " +
                        "two functions that could call each other: cite each function's own lines, or take the claim off."
            }
        }
    }

    companion object {
        const val ADVICE = "For each: read the code and draw the path it really takes " +
            "(the block in between, with its own links), or take claim off an arrow " +
            "that is not a call, or leave it when the call is real but made in a way " +
            "the index cannot follow (a framework, a callback): it is then drawn dashed."
    }
}
