/*
 * Runs a falling-item catching game with no rendering: the caller steers the player through
 * targetX, calls step(dt) once per frame, then draws items, sparks and pops and reads events.
 * Inside step, timers tick, new items spawn, items fall and are resolved against the player, and
 * hazards reach hit(). XP gains in addXp raise pendingLevelUps and can start a bomb storm or a
 * boss fight. choose() spends one pending level-up on a power drawn from offers(). revive() is the
 * only way back once alive is false.
 */
package com.meldezo.crownrush

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random

/**
 * Pure game simulation with no Android dependencies. Coordinates are in
 * playfield pixels.
 */
class World(var w: Float, var h: Float,
            private val rnd: Random = Random.Default) {

    enum class Kind { COIN, GEM, BOMB, ZIG, SPLIT, MINI, SHIELD, HEART }

    /**
     * vx is moved by step only for ZIG and MINI items, and split marks a SPLIT item that has
     * already shattered so it cannot shatter twice.
     */
    class Item(var x: Float, var y: Float, val kind: Kind,
               val r: Float, val spin: Float, var vx: Float = 0f,
               var split: Boolean = false)

    /**
     * life counts down in step and the pop is dropped at zero; pop() gives big pops 1.3 s and
     * others 0.8 s.
     */
    class Pop(val text: String, var x: Float, var y: Float, var life: Float,
              val color: Int, val big: Boolean)

    class Spark(var x: Float, var y: Float, var vx: Float, var vy: Float,
                var life: Float, val color: Int)

    var time = 0f; private set
    var gold = 0; private set
    var gems = 0; private set
    var combo = 0; private set
    var level = 1; private set
    var xp = 0; private set
    /**
     * Incremented once per level gained in addXp and decremented, never below zero, in choose.
     */
    var pendingLevelUps = 0
    var hearts = 3; private set
    var maxHearts = 3; private set
    var alive = true; private set

    var hitFlash = 0f; private set
    /**
     * Seconds left during which hit() only throws sparks and applies no penalty.
     */
    var invuln = 0f
    var shield = false; private set

    var storm = 0f; private set          // bomb-storm seconds remaining
    var stormsSurvived = 0; private set
    var boss = 0f; private set           // boss-fight seconds remaining
    var bossX = 0f; private var bossDir = 1f; private var bossDrop = 0f
    var bossesBeaten = 0; private set
    private var spawn = 0f
    private var regenT = 0f
    private var blastT = 0f

    val items = ArrayList<Item>()
    val sparks = ArrayList<Spark>()
    val pops = ArrayList<Pop>()
    /**
     * Cleared at the start of every step, so codes must be read before the next step call.
     */
    val events = ArrayList<Int>()        // event codes raised during the last step

    val powers = HashMap<Power, Int>()
    fun lvl(p: Power) = powers[p] ?: 0

    var px = w / 2f; var targetX = w / 2f
    /**
     * The player radius grows 12% per WIDE level, so at level 5 it is w·0.065·1.6 ≈ 0.104w.
     */
    val pr get() = w * 0.065f * (1f + lvl(Power.WIDE) * 0.12f)
    val py get() = h * 0.84f
    /**
     * Level 1 needs 10 XP and level 4 needs 22.
     */
    val xpNeed get() = 6 + level * 4

    val bossY get() = h * 0.15f
    val bossR get() = w * 0.11f

    /**
     * Fall speed is a fraction of h per second: 0.30 at the start, rising to 0.90 once time
     * reaches 150 s, plus 0.012 per level above 1.
     */
    val speed: Float get() =
        0.30f + (time.coerceAtMost(150f) * 0.004f) + (level - 1) * 0.012f

    fun reset() {
        items.clear(); sparks.clear(); pops.clear(); events.clear(); powers.clear()
        gold = 0; gems = 0; combo = 0; time = 0f
        level = 1; xp = 0; pendingLevelUps = 0
        hearts = 3; maxHearts = 3; invuln = 0f; shield = false; alive = true
        hitFlash = 0f; storm = 0f; stormsSurvived = 0; boss = 0f; bossesBeaten = 0
        spawn = 0f; regenT = 0f; blastT = 0f; px = w / 2f; targetX = px
    }

    /** Revive: clear danger, restore all hearts or a single heart. */
    fun revive(full: Boolean) {
        // Only hazards are removed; coins, gems, shields and hearts stay in play.
        items.removeAll { it.kind in setOf(Kind.BOMB, Kind.ZIG, Kind.SPLIT, Kind.MINI) }
        hearts = if (full) maxHearts else 1
        alive = true; invuln = 2.5f; hitFlash = 0f; storm = 0f
        pops.clear()
        pops.add(Pop("REVIVED!", w / 2f, h * 0.45f, 1.4f, GOLD, true))
    }

    fun choose(p: Power) {
        // Levels cap at 5. HEART raises the cap and heals one, REGEN grants a shield at once, and
        // BLAST sets a 0.1 s timer so the first shockwave fires on the next step.
        powers[p] = (lvl(p) + 1).coerceAtMost(5)
        if (p == Power.HEART) { maxHearts++; hearts = (hearts + 1).coerceAtMost(maxHearts) }
        if (p == Power.REGEN) shield = true
        if (p == Power.BLAST) blastT = 0.1f
        pendingLevelUps = (pendingLevelUps - 1).coerceAtLeast(0)
    }

    /**
     * Returns fewer than three powers when fewer than three are below level 5.
     */
    fun offers(): List<Power> =
        Power.values().filter { lvl(it) < 5 }.shuffled(rnd).take(3)

    private fun pop(t: String, x: Float, y: Float, c: Int, big: Boolean = false) {
        pops.add(Pop(t, x, y, if (big) 1.3f else 0.8f, c, big))
    }

    private fun addXp(n: Int) {
        xp += n
        // A loop, because one large gain such as the boss's 8 XP can cross several thresholds,
        // each adding a level and a pending level-up.
        while (xp >= xpNeed) {
            xp -= xpNeed; level++; pendingLevelUps++
            events.add(6)
            // Every tenth level is also a multiple of 5, so this check comes first; the boss
            // replaces any storm.
            if (level % 10 == 0) {       // boss fight every 10 levels
                boss = 15f; bossX = w / 2f; bossDrop = 1.2f; storm = 0f
                events.add(10)
                pop("THE BOMB KING!", w / 2f, h * 0.32f, RED, true)
            } else if (level % 5 == 0) { // bomb storm every 5 levels
                storm = 9f
                events.add(8)
                pop("BOMB STORM!", w / 2f, h * 0.32f, RED, true)
            }
        }
    }

    /** dt in seconds. */
    fun step(dt: Float) {
        events.clear()
        // Effects keep fading even after death, so the final burst still plays before the early
        // return below.
        hitFlash = max(0f, hitFlash - dt * 2f)
        invuln = max(0f, invuln - dt)

        for (s in sparks) { s.x += s.vx * dt; s.y += s.vy * dt; s.vy += h * 1.2f * dt; s.life -= dt }
        sparks.removeAll { it.life <= 0 }
        for (p in pops) { p.y -= h * 0.06f * dt; p.life -= dt }
        pops.removeAll { it.life <= 0 }

        if (!alive) return
        time += dt

        // smooth follow
        px += (targetX - px) * (18f * dt).coerceAtMost(1f)
        // The follow factor is min(18·dt, 1). At dt = 1/60 the gap closes by 30% per step, and any
        // dt of 1/18 s or more snaps to the target. The clamp keeps the whole paddle inside the
        // playfield.
        px = px.coerceIn(pr, w - pr)

        if (storm > 0f) {
            // Outlasting the storm pays 25 gold; a revive zeroes storm without paying.
            storm -= dt
            if (storm <= 0f) {
                stormsSurvived++; gold += 25
                pop("STORM SURVIVED +25", w / 2f, h * 0.35f, GOLD, true)
            }
        }

        // boss attack: drift side to side, drop bombs at the player
        if (boss > 0f) {
            boss -= dt
            bossX += bossDir * w * 0.35f * dt
            // Reverses direction at either edge and clamps so the boss never leaves [bossR, w −
            // bossR].
            if (bossX < bossR || bossX > w - bossR) { bossDir = -bossDir; bossX = bossX.coerceIn(bossR, w - bossR) }
            bossDrop -= dt
            if (bossDrop <= 0f) {
                // The drop interval is 0.67 s at level 10 and bottoms out at 0.4 s from level 44.
                bossDrop = (0.75f - level * 0.008f).coerceAtLeast(0.4f)
                // The expression h·0.7/(speed·h) is roughly the seconds a bomb needs to fall 0.7h.
                // Dividing the scaled gap to the player by it aims the bomb near the player, with
                // the 0.6–1.1 factor adding spread.
                val vxm = (px - bossX) * (0.6f + rnd.nextFloat() * 0.5f) / (h * 0.7f / (speed * h))
                items.add(Item(bossX, bossY + bossR, Kind.MINI, w * 0.035f, 0f, vx = vxm.coerceIn(-w * 0.4f, w * 0.4f)))
            }
            // The defeat reward calls addXp, so it can itself trigger a further level-up, storm or
            // boss.
            if (boss <= 0f) {
                bossesBeaten++; gold += 60; addXp(8)
                for (i in 0 until 4) burst(bossX, bossY, 12, GOLD)
                pop("BOMB KING DEFEATED +60", w / 2f, h * 0.3f, GOLD, true)
                events.add(11)
            }
        }

        // regen shield tick
        if (lvl(Power.REGEN) > 0 && !shield) {
            regenT += dt
            // The shield recharges after 19 s at REGEN level 1 and after 7 s at level 5. The timer
            // only runs while no shield is held.
            if (regenT >= 22f - lvl(Power.REGEN) * 3f) { regenT = 0f; shield = true; events.add(3) }
        }
        // blast tick
        if (lvl(Power.BLAST) > 0) {
            blastT -= dt
            // Shockwaves repeat every 28 s at level 1 and every 12 s at level 5; blast() shortens
            // this to 2 s when there is nothing to clear.
            if (blastT <= 0f) { blastT = 32f - lvl(Power.BLAST) * 4f; blast() }
        }

        // spawning
        spawn -= dt
        if (spawn <= 0f) {
            // At the start the base interval is 0.514 s; at 120 s and level 10 it would be 0.16,
            // so it is floored at 0.18. Storms multiply the jittered interval by 0.45.
            val base = (0.52f - time.coerceAtMost(120f) * 0.0025f - level * 0.006f)
                .coerceAtLeast(0.18f)
            spawn = base * (0.7f + rnd.nextFloat() * 0.6f) * if (storm > 0f) 0.45f else 1f
            // Hazard share is 0.272 at level 1 and caps at 0.46 from level 17; a storm adds 0.25
            // on top.
            val bomb = (0.26f + level * 0.012f).coerceAtMost(0.46f) + if (storm > 0f) 0.25f else 0f
            val gem = 0.045f + lvl(Power.LUCKY) * 0.02f
            // One roll picks the kind from stacked bands: hazard, then gem, then heart. The heart
            // band is 0.012 wide and applies only when hurt. The shield band reaches up to 0.03
            // past the gem band, so when hearts are full the shield band takes the whole 0.03. Any
            // roll past these gives a coin.
            val r = rnd.nextFloat()
            val kind: Kind
            // During a boss fight the hazard band yields coins (60%) or gems (40%) instead.
            if (boss > 0f && r < bomb) {
                kind = if (rnd.nextFloat() < 0.6f) Kind.COIN else Kind.GEM   // no regular bombs during the boss fight
            } else if (r < bomb) {
                kind = if (level >= 6 && rnd.nextFloat() < 0.22f) Kind.SPLIT
                       else if (level >= 3 && rnd.nextFloat() < 0.30f) Kind.ZIG
                       else Kind.BOMB
            } else if (r < bomb + gem) kind = Kind.GEM
            else if (r < bomb + gem + 0.012f && hearts < maxHearts) kind = Kind.HEART
            else if (r < bomb + gem + 0.03f && !shield) kind = Kind.SHIELD
            else kind = Kind.COIN
            val ir = w * (when (kind) { Kind.BOMB, Kind.ZIG -> 0.055f; Kind.SPLIT -> 0.065f; Kind.GEM -> 0.045f; else -> 0.04f })
            // x is chosen so the item starts fully inside the side edges, and y places it two
            // radii above the top.
            items.add(Item(ir + rnd.nextFloat() * (w - 2 * ir), -ir * 2f, kind, ir,
                rnd.nextFloat() * 6.28f,
                if (kind == Kind.ZIG) w * 0.35f * (if (rnd.nextBoolean()) 1f else -1f) else 0f))
        }

        // movement + magnet
        val magnet = lvl(Power.MAGNET)
        // The pull radius is 3.5·pr at MAGNET level 1 and 8.7·pr at level 5.
        val mrange = pr * (2.2f + magnet * 1.3f)
        // Each SLOW level takes 8% off hazard fall speed, so level 5 leaves 0.6 of it.
        val slow = 1f - lvl(Power.SLOW) * 0.08f
        val fall = speed * h * dt

        // Minis created during iteration are collected here and appended after the loop, because
        // adding to items while iterating it would break the iterator.
        val born = ArrayList<Item>()
        val it = items.iterator()
        while (it.hasNext()) {
            val o = it.next()
            val isHazard = o.kind == Kind.BOMB || o.kind == Kind.ZIG || o.kind == Kind.SPLIT || o.kind == Kind.MINI
            // Hazards fall 8% faster than pickups before SLOW is applied; at SLOW 5 that gives
            // 1.08·0.6 = 0.648.
            val mult = if (isHazard) 1.08f * slow else 1f
            o.y += fall * mult
            if (o.kind == Kind.ZIG) {
                o.x += o.vx * dt
                if (o.x < o.r || o.x > w - o.r) { o.vx = -o.vx; o.x = o.x.coerceIn(o.r, w - o.r) }
            }
            if (o.kind == Kind.MINI) {
                o.x = (o.x + o.vx * dt).coerceIn(o.r, w - o.r)
            }
            // splitter hits mid-screen and shatters into two mini bombs
            if (o.kind == Kind.SPLIT && !o.split && o.y > h * 0.42f) {
                // Removal goes through the iterator. Each child mini keeps the splitter's
                // position, has 0.6 of its radius, and drifts 0.25w per second to one side.
                o.split = true; it.remove()
                for (sgn in intArrayOf(-1, 1))
                    born.add(Item(o.x, o.y, Kind.MINI, o.r * 0.6f, 0f, vx = sgn * w * 0.25f))
                burst(o.x, o.y, 10, RED)
                continue
            }
            // The pull is strongest near the player and falls to zero at mrange, moving the item
            // along the line toward the player.
            if (!isHazard && magnet > 0 && (o.kind == Kind.COIN || o.kind == Kind.GEM)) {
                val d = hypot(o.x - px, o.y - py)
                if (d < mrange) {
                    val f = (1f - d / mrange) * w * 2.2f * dt
                    o.x += (px - o.x) / d * f; o.y += (py - o.y) / d * f
                }
            }
            // off screen
            if (o.y - o.r > h) {
                // Letting a coin fall past resets the combo; missed gems and hazards do not.
                if (o.kind == Kind.COIN) combo = 0
                it.remove(); continue
            }
            // collision with player
            val d = hypot(o.x - px, o.y - py)
            // Only 85% of the player radius counts, so grazing contact is forgiven.
            if (d < o.r + pr * 0.85f) {
                it.remove()
                when (o.kind) {
                    Kind.GEM -> {
                        // A gem is worth 6 gold plus 2 per RICH level and 4 XP.
                        combo++
                        val add = lvl(Power.RICH) * 2 + 6
                        gold += add; gems++; addXp(4)
                        burst(o.x, o.y, 14, GREEN); pop("+$add", o.x, o.y, GREEN, true)
                        events.add(2)
                    }
                    Kind.COIN -> {
                        // The combo counts before pricing, so combo 30 with RICH 2 pays 1 + 2 +
                        // 30/15 = 5 gold.
                        combo++
                        val add = 1 + lvl(Power.RICH) + combo / 15
                        gold += add; addXp(1)
                        burst(o.x, o.y, 7, GOLD); pop("+$add", o.x, o.y, GOLD)
                        events.add(1)
                    }
                    Kind.SHIELD -> {
                        shield = true
                        burst(o.x, o.y, 12, BLUE); pop("SHIELD", o.x, o.y, BLUE)
                        events.add(3)
                    }
                    Kind.HEART -> {
                        hearts = (hearts + 1).coerceAtMost(maxHearts)
                        burst(o.x, o.y, 12, RED); pop("+1 ♥", o.x, o.y, RED, true)
                        events.add(9)
                    }
                    else -> hit(o)
                }
                // Stops processing at death, leaving the remaining items where they are.
                if (!alive) return
            }
        }
        items.addAll(born)
    }

    private fun hit(o: Item) {
        // An invulnerable hit costs nothing, not even the combo.
        if (invuln > 0f) { burst(o.x, o.y, 8, RED); return }
        combo = 0; hitFlash = 1f
        // The shield absorbs the hit, restarts the regen timer and grants 0.6 s of
        // invulnerability. The combo and flash have already been applied above.
        if (shield) {
            shield = false; regenT = 0f
            burst(o.x, o.y, 18, BLUE); pop("BLOCKED", o.x, o.y, BLUE)
            events.add(4); invuln = 0.6f
            return
        }
        hearts--
        burst(px, py, 26, RED); pop("-1 ♥", px, py - pr * 2, RED, true)
        invuln = 1.4f
        // Reaching zero hearts ends the run; otherwise the normal hit event is raised.
        if (hearts <= 0) {
            alive = false; burst(px, py, 40, RED); events.add(5)
        } else events.add(4)
    }

    private fun blast() {
        val bombs = items.filter { it.kind == Kind.BOMB || it.kind == Kind.ZIG || it.kind == Kind.SPLIT || it.kind == Kind.MINI }
        // When there are no hazards, the timer is set to retry in 2 s instead of waiting the full
        // interval.
        if (bombs.isEmpty()) { blastT = 2f; return }
        for (b in bombs) burst(b.x, b.y, 10, GOLD)
        items.removeAll(bombs.toSet())
        pop("SHOCKWAVE!", w / 2f, h * 0.5f, GOLD, true)
        events.add(7)
    }

    /**
     * Each spark gets a random angle and a speed of 0.2–0.8w, plus an upward kick of 0.3w; step's
     * gravity then pulls it down. It lives 0.5–0.9 s.
     */
    private fun burst(x: Float, y: Float, n: Int, color: Int) {
        repeat(n) {
            val a = rnd.nextFloat() * 6.28f
            val sp = w * (0.2f + rnd.nextFloat() * 0.6f)
            sparks.add(Spark(x, y, cos(a) * sp, sin(a) * sp - w * 0.3f,
                0.5f + rnd.nextFloat() * 0.4f, color))
        }
    }

    companion object {
        /**
         * The hex literals exceed Int range and are Longs, so toInt() keeps the low 32 bits as the
         * ARGB colour.
         */
        val GOLD = 0xFFF4DFA6.toInt()
        val RED = 0xFFE5736A.toInt()
        val BLUE = 0xFF8FC9FF.toInt()
        private val GREEN = 0xFF7EE0B0.toInt()
    }
}
