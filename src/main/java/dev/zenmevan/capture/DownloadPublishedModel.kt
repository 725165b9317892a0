/*
 * Downloads a catalog entry by passing its id to ServerClient.downloadSpz.
 */
package dev.zenmevan.capture

import java.io.File

internal suspend fun downloadPublishedModel(origin: String, published: PublishedModel, target: File): File {
    return ServerClient(origin).downloadSpz(published.id, target)
}
