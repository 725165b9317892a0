/*
 * Makes the same downloadSpz call as downloadById, with the target named model.
 */
package dev.zenmevan.capture

import java.io.File

internal suspend fun downloadModel(origin: String, id: String, model: File): File {
    return ServerClient(origin).downloadSpz(id, model)
}
