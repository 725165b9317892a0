/*
 * Fetches the current state of job id from the server at origin.
 */
package dev.zenmevan.capture

internal suspend fun currentJob(origin: String, id: String): ServerJob {
    return ServerClient(origin).job(id)
}
