/*
 * Sends a cancel request for job id through a fresh ServerClient.
 */
package dev.zenmevan.capture

internal suspend fun cancelJob(origin: String, id: String): ServerJob {
    return ServerClient(origin).cancel(id)
}
