/*
 * Defines the crown skins offered in order of rising price, with the free first entry doubling as
 * the default that GameView starts with; each entry's three colours are packed ARGB values.
 */
package com.meldezo.crownrush

/**
 * Hex literals with the top bit set are Long in Kotlin, so toInt() keeps their 32-bit ARGB pattern
 * as a signed Int.
 */
val CROWNS = listOf(
    CrownStyle("gold", "Classic Gold", 0, 0xFFF4DFA6.toInt(), 0xFFD9B46A.toInt(), 0xFFA8823F.toInt()),
    CrownStyle("ruby", "Ruby", 400, 0xFFFFB3B3.toInt(), 0xFFE0484A.toInt(), 0xFF8E1F22.toInt()),
    CrownStyle("emerald", "Emerald", 1200, 0xFFB9F5D6.toInt(), 0xFF35B97A.toInt(), 0xFF176B45.toInt()),
    CrownStyle("sapphire", "Sapphire", 2500, 0xFFBFD9FF.toInt(), 0xFF3D7BE0.toInt(), 0xFF1C3F86.toInt()),
    CrownStyle("onyx", "Onyx", 5000, 0xFF9A9AA6.toInt(), 0xFF3A3A44.toInt(), 0xFF101014.toInt()),
    CrownStyle("diamond", "Diamond", 10000, 0xFFFFFFFF.toInt(), 0xFFCDEFFF.toInt(), 0xFF7FB8D6.toInt())
)
