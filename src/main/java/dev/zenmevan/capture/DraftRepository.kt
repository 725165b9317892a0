/*
 * Keeps capture drafts as subdirectories of one root, each named by the clock value when created,
 * and creates, recovers and deletes them. recoverLatest calls prune first, so expired drafts are
 * deleted before the newest remaining manifest is chosen.
 */
package dev.zenmevan.capture

import java.io.File

class DraftRepository(
    private val drafts: File,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    init {
        drafts.mkdirs()
    }

    fun create(strategy: CaptureStrategyProfile): CapturePackage {
        // A clock reading of 5000 gives a directory named "5000".
        val directory = File(drafts, now().toString()).also { it.mkdirs() }
        return CapturePackage(directory, strategy).also { it.writeDraftManifest() }
    }

    // Newest draft that can be recovered and holds at least one capture.
    fun recoverLatest(): CapturePackage? {
        prune()
        // Drafts that fail to recover or hold no captures are skipped here, not deleted.
        return drafts.listFiles()
            .orEmpty()
            .filter { File(it, CapturePackage.DRAFT_MANIFEST).isFile }
            .sortedByDescending { File(it, CapturePackage.DRAFT_MANIFEST).lastModified() }
            .firstNotNullOfOrNull { directory ->
                runCatching { CapturePackage.recover(directory) }
                    .getOrNull()
                    ?.takeIf { it.count() > 0 }
            }
    }

    // Deletes drafts whose manifest (or directory, if no manifest) is older than maxAgeMs.
    fun prune(maxAgeMs: Long = 7L * 24 * 60 * 60 * 1_000) {
        drafts.listFiles().orEmpty().filter {
            val draft = File(it, CapturePackage.DRAFT_MANIFEST).takeIf(File::isFile)
            // The default is 604,800,000 ms (seven days), so a draft last touched eight days ago
            // is deleted.
            now() - (draft?.lastModified() ?: it.lastModified()) > maxAgeMs
        }.forEach { it.deleteRecursively() }
    }
}
