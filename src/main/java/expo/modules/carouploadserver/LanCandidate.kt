package expo.modules.carouploadserver

/**
 * LAN 候选 IP 及其评分。
 */
internal data class LanCandidate(
    val ip: String,
    val score: Int
)
