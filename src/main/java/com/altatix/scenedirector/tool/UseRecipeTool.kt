/*
 * Gives the model the playbook text for one kind of explanation, chosen by id from Recipes. The
 * schema offers only Recipes.IDS, but the id is still looked up. A miss throws ToolFailure that
 * names every known id, so the model can retry.
 */
package com.altatix.scenedirector.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.scenedirector.skill.Recipes
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Loads the playbook for one kind of explanation. An unknown recipe is
 * refused with the list of known ones.
 */
class UseRecipeTool : AiTool {
    override val name = "use_recipe"
    override val title = "Choosing how to tell it"
    override val description =
        "Load the playbook for a kind of explanation once you know which it is: how to read the code for it, the cast, the steps, and the elements and questions that suit it."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addEnumProperty("recipe", Recipes.IDS, "The kind of explanation.")
        .required("recipe")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // A missing recipe argument becomes an empty id, which then goes through the same lookup.
        val id = args.path("recipe").asString("")
        val recipe = Recipes.of(id) ?: throw ToolFailure(
            cause = "There is no recipe $id.",
            remedy = "use one of: ${Recipes.IDS.joinToString()}.",
        )
        // The summary swaps hyphens for spaces, so an id a-b shows as "Telling it as a b".
        return ToolResult("# Telling it as $id\n${recipe.playbook}", "Telling it as ${id.replace('-', ' ')}")
    }
}
