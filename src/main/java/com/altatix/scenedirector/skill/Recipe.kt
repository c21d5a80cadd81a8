package com.altatix.scenedirector.skill

/**
 * A worked approach to one question kind: the playbook for it and a one-line
 * description for the catalog menu.
 *
 * @property id The recipe's name, also its file's name without the extension.
 * @property description One line, shown in the catalog menu.
 * @property playbook The full recipe text.
 */
data class Recipe(
    val id: String,
    val description: String,
    val playbook: String,
)
