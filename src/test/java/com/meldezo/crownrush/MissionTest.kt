/*
 * Checks Mission targets and texts by type and tier index, including the singular storm text and
 * the fallback for an unrecognised type.
 */
package com.meldezo.crownrush

import org.junit.Assert.assertEquals
import org.junit.Test

class MissionTest {
    @Test fun goldTargetsGrowByTriangularNumbers() =
        assertEquals(listOf(50, 150, 300), (0..2).map { Mission("gold", it).target })

    @Test fun stormIsPluralOnlyPastOne() {
        assertEquals("Survive 1 bomb storm in one run", Mission("storm", 0).text)
        assertEquals("Survive 2 bomb storms in one run", Mission("storm", 1).text)
    }

    /**
     * Tier 1 of an unrecognised type asks for 6 runs.
     */
    @Test fun unknownTypeCountsRuns() = assertEquals("Play 6 runs", Mission("other", 1).text)
}
