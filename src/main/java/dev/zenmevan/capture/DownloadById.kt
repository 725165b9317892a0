/*
 * Downloads id via ServerClient.downloadSpz into destination and returns the resulting File.
 */
package dev.zenmevan.capture

import java.io.File

internal suspend fun downloadById(origin: String, id: String, destination: File): File {
    return ServerClient(origin).downloadSpz(id, destination)
}
