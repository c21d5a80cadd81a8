package com.altatix.chatagent.maker

/**
 * What a [MakerLoop] says: [spent] stands in for a call once reading passes the budget,
 * [lastRound] comes before the last round, and [answerNow] asks for the answer with no tools.
 */
data class MakerWording(
    val purpose: String,
    val spent: String,
    val lastRound: String,
    val answerNow: String,
)
