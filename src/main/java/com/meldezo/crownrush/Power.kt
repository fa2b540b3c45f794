/*
 * Lists the upgrades offered at level-up, and MainActivity shows each one's icon, title and desc
 * on a button. The empty companion object lets extensions be declared on Power itself.
 */
package com.meldezo.crownrush

enum class Power(val icon: String, val title: String, val desc: String) {
    MAGNET("🧲", "Magnet", "Pull nearby gold toward you"),
    WIDE("👑", "Big Crown", "Bigger crown, easier catches"),
    LUCKY("🍀", "Lucky", "More gems fall"),
    SLOW("⏳", "Slow Time", "Bombs fall slower"),
    REGEN("🛡", "Shield Charger", "Your shield comes back over time"),
    RICH("💰", "Gold Rush", "Every coin is worth more"),
    HEART("❤", "Extra Heart", "One more heart, and heal one"),
    BLAST("💥", "Shockwave", "Clears every bomb on screen now and then");

    companion object
}
