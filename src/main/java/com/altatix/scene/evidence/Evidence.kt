package com.altatix.scene.evidence

import com.altatix.diagram.DiagramSource

/** What is asked of the host's code index: the blocks with their cited lines, and the links claiming a call. */
data class EvidenceRequest(val blocks: List<EvidenceBlock>, val links: List<EvidenceLink>)

data class EvidenceBlock(val id: String, val label: String, val source: DiagramSource?)

/** A link by its [key], from one block id to another. */
data class EvidenceLink(val key: String, val from: String, val to: String)

/** What the index found for the link with key [link], and [why]. */
data class LinkEvidence(val link: String, val kind: EvidenceKind, val why: String)

enum class EvidenceKind {
    /** The index holds the call. */
    CALL,

    /** Only guessed at; [LinkEvidence.why] says what is missing. */
    INFERRED,
}
