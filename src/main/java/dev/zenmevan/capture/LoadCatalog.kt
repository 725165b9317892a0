/*
 * Lists the published models offered by the server at origin.
 */
package dev.zenmevan.capture

internal suspend fun loadCatalog(origin: String): List<PublishedModel> {
    return ServerClient(origin).publishedModels()
}
