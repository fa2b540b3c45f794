/*
 * Turns a mission type and tier into its target, reward and label. MainActivity stores the tier
 * for each type and raises it when a mission completes.
 */
package com.meldezo.crownrush

// A mission's goal and reward both grow with its tier.
data class Mission(val type: String, val tier: Int) {
    /**
     * Gold targets are 50 times a triangular number, so tiers 0, 1 and 2 need 50, 150 and 300. Any
     * other type is counted as runs: 3, 6, 9.
     */
    val target: Int get() = when (type) {
        "gems" -> 3 + tier * 2
        "gold" -> 50 * (tier + 1) * (tier + 2) / 2
        "storm" -> tier + 1
        "level" -> 3 + tier * 2
        else -> 3 + tier * 3
    }
    val stars: Int get() = tier + 1
    val bonus: Int get() = 20 * (tier + 1)
    val text: String get() = when (type) {
        "gems" -> "Catch $target gems in one run"
        "gold" -> "Collect $target gold in one run"
        "storm" -> "Survive $target bomb storm${if (target > 1) "s" else ""} in one run"
        "level" -> "Reach level $target"
        else -> "Play $target runs"
    }
}
