package dev.zenmevan.capture

import androidx.compose.runtime.MutableState

import dev.zenmevan.capture.splat.SplatDecoding

/** Decodes the splat file at [path], writing percentage progress into [status]. */
suspend fun decodeSplatFile(path: String, status: MutableState<String>): SplatDecoding.Decoded =
    SplatDecoding.decodeFile(path) { done, total ->
        status.value = "Decoding ${done * 100 / total}%\u2026"
    }
