package dev.zenmevan.capture

/** One retained estimator node. */
data class OverlapNode(
    val imagePath: String,
    val sequence: Long,
    val features: OverlapFeatures,
    var component: Int,
    val attachment: OverlapEdge,
)
