/*
 * Identifiers, capture time and optional display name of a published model.
 */
package dev.zenmevan.capture

data class PublishedModel(
    val id: String,
    val publicationId: String,
    val captureTimeMs: Long,
    val displayName: String?
)
