/*
 * Immutable pairing of a numeric type with a template id string.
 */
package app.ai

class AiTemplateInfo(
    val type: Int,
    val templateId: String
)
