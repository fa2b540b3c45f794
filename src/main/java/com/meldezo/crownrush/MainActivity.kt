package com.meldezo.crownrush

/**
 * Ids are distinct. The shop and beats urls differ only by the #beats fragment, so use the id to
 * tell entries apart. Every url carries ref=crownrush.
 */
val HOUSE_ADS = listOf(
    HouseAd(
        "ownit", "Own It",
        "Scan any music contract and see every red flag. Free for artists.",
        "Get Own It",
        "https://shop.example/get/ownit?ref=crownrush"
    ),
    HouseAd(
        "shop", "Maker Shop",
        "Budget planners, music contracts and exclusive beats. Instant download.",
        "Visit the shop",
        "https://shop.example/?ref=crownrush"
    ),
    HouseAd(
        "beats", "Exclusive beats by BeatSmith",
        "One buyer per beat. Full WAV and every stem.",
        "Hear the beats",
        "https://shop.example/?ref=crownrush#beats"
    ),
    HouseAd(
        "purebeats", "Pure Beats",
        "Make 100% original beats on your phone. No samples, no loops. Free.",
        "Get Pure Beats",
        "https://shop.example/get/purebeats?ref=crownrush"
    ),
    HouseAd(
        "safepocket", "Safe Pocket",
        "Keep your ID and important papers safe on your phone. Free, private, 3 languages.",
        "Get Safe Pocket",
        "https://shop.example/get/safepocket?ref=crownrush"
    ),
    HouseAd(
        "leadhunter", "Lead Hunter",
        "Find and track roofing and window leads on your phone.",
        "Get Lead Hunter",
        "https://shop.example/get/leadhunter?ref=crownrush"
    )
)
