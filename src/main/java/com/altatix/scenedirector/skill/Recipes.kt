package com.altatix.scenedirector.skill

/**
 * The recipe library: one markdown file per recipe under resources.
 *
 * A file holds a header with a `description:` line the catalog shows, then `---`,
 * then the playbook.
 */
object Recipes {

    /** The library's order, which is the catalog's order. */
    val IDS: List<String> = listOf(
        "request-path",
        "async-queue",
        "control-flow",
        "failure",
        "data-model",
        "relay",
        "worked-example",
    )

    /** All the recipes, read once from resources. */
    val all: List<Recipe> by lazy { IDS.map(::read) }

    /** The recipe for this id, or null when there is none. */
    fun of(id: String): Recipe? = all.firstOrNull { it.id == id }

    /** The catalog menu: one line per recipe, in order. */
    fun catalog(): String = all.joinToString("\n") { "- ${it.id}: ${it.description}" }

    /**
     * A missing file or description throws; [all] is lazy, so that surfaces on first use of any
     * recipe.
     */
    private fun read(id: String): Recipe {
        val text = Recipes::class.java.classLoader
            .getResource("scenedirector/recipes/$id.md")
            ?.readBytes()
            ?.toString(Charsets.UTF_8)
            ?: error("Recipe $id is missing.")
        // Only the first "\n---\n" splits, so the same rule inside the playbook stays in the body;
        // a file without one is all header, giving an empty playbook.
        val frontmatterAndBody = text.split("\n---\n", limit = 2)
        val frontmatter = frontmatterAndBody[0]
        val body = if (frontmatterAndBody.size > 1) frontmatterAndBody[1] else ""
        val description = frontmatter.lineSequence()
            .firstOrNull { it.startsWith("description:") }
            ?.removePrefix("description:")
            ?.trim()
            ?: error("Recipe $id has no description.")
        return Recipe(id, description, body.trim())
    }
}
