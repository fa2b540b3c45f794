/*
 * Runs and paints the game: a Choreographer frame loop steps World with a clamped time delta,
 * sends that frame's event codes to onEvents after a haptic pulse, then invalidates so onDraw
 * repaints. Touch down and move only set the world's target x, and start resets the world before
 * resume posts the first frame; pause removes the callback, and doFrame reposts itself only while
 * running is true. onDraw paints in layers (backdrop, dust, items, boss, crown, sparks, score
 * pops, hit flash, HUD), so later layers cover earlier ones. The four Paint objects are shared by
 * every draw helper, so shader, alpha, colour, stroke width and alignment set by one call carry
 * into the next unless reset.
 */
package com.meldezo.crownrush

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.view.Choreographer
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random

/**
 * onEvents is called at most once per frame, and only when the world produced events during that
 * step.
 */
class GameView(c: Context, private val onEvents: (List<Int>) -> Unit) : View(c), Choreographer.FrameCallback {
    /**
     * Starts at 1x1; onSizeChanged supplies the real size and resets the world the first time.
     */
    val world = World(1f, 1f)
    var bank = 0
    /**
     * Supplies the player crown gradient and glow, the XP bar fill and the banner border.
     */
    var crown: CrownStyle = CROWNS[0]
    var banner: String? = null
    /**
     * Seconds the banner stays visible; it only counts down in doFrame, so it freezes while
     * paused.
     */
    private var bannerT = 0f
    var running = false
        private set
    /**
     * Nanosecond timestamp of the previous frame; 0 means no previous frame, so the next step uses
     * a fixed 0.016 s.
     */
    private var last = 0L
    private val INK = 0xFF0B0A08.toInt()

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = INK; strokeJoin = Paint.Join.ROUND }
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create("serif", Typeface.BOLD); textAlign = Paint.Align.CENTER }
    private val txtInk = Paint(txt).apply { style = Paint.Style.STROKE; color = INK; strokeJoin = Paint.Join.ROUND }
    private val crownPath = Path()
    /**
     * Sixty dust motes stored as x,y pairs of fractions in [0,1) of the view size.
     */
    private val dust = FloatArray(120) { Random.nextFloat() }

    fun start() { world.reset(); resume() }
    fun resume() {
        running = true; last = 0L
        // Removing before posting stops repeated resume calls from queuing two callbacks, which
        // would step the world twice per frame.
        Choreographer.getInstance().removeFrameCallback(this)
        Choreographer.getInstance().postFrameCallback(this)
    }
    /**
     * Invalidates so the frame is redrawn without the HUD unless the player is dead.
     */
    fun pause() { running = false; Choreographer.getInstance().removeFrameCallback(this); invalidate() }
    fun showBanner(s: String) { banner = s; bannerT = 3f; invalidate() }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        world.w = w.toFloat(); world.h = h.toFloat()
        // Only reset a world that has not run yet, so a resize mid-game, paused or not, keeps its state.
        if (world.time == 0f) world.reset()
    }

    override fun doFrame(now: Long) {
        if (!running) return
        // Clamp example: frames 33 ms apart give dt 0.033, but a 200 ms stall is cut to 0.05 so
        // the world never jumps more than 50 ms in one step.
        val dt = if (last == 0L) 0.016f else ((now - last) / 1_000_000_000f).coerceAtMost(0.05f)
        last = now
        world.step(dt)
        bannerT = max(0f, bannerT - dt)
        if (world.events.isNotEmpty()) {
            // Copies the events so the callback gets a list that later changes to world.events
            // cannot alter.
            val ev = world.events.toList()
            // Only the first matching branch fires, so codes 4 or 5 win over 1 or 2 and a frame
            // gives at most one haptic.
            when {
                ev.contains(4) || ev.contains(5) -> performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                ev.contains(1) || ev.contains(2) -> performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            }
            onEvents(ev)
        }
        invalidate()
        // onEvents may have called pause during this frame; checking running again keeps the loop
        // from reposting after that.
        if (running) Choreographer.getInstance().postFrameCallback(this)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN || e.actionMasked == MotionEvent.ACTION_MOVE) {
            world.targetX = e.x
        }
        return true
    }

    /**
     * Strokes the outline first and fills on top, so the ink border sits behind the glyph at 16%
     * of the text size.
     */
    private fun outlined(c: Canvas, s: String, x: Float, y: Float, size: Float, color: Int) {
        txt.textSize = size; txtInk.textSize = size; txtInk.strokeWidth = size * 0.16f
        // Setting color resets alpha, so txt takes back the fade that the caller set on both paints.
        txt.color = color; txt.alpha = txtInk.alpha
        c.drawText(s, x, y, txtInk)
        c.drawText(s, x, y, txt)
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val t = world.time
        // One unit is 1% of the width, so HUD and effects scale with screen width.
        val u = w / 100f // unit

        // backdrop
        c.drawColor(0xFF07070A.toInt())
        val storm = world.storm > 0f
        p.alpha = 255
        // Top glow from above the screen, tinted differently while a storm is active; the gradient
        // is rebuilt each frame.
        p.shader = RadialGradient(w * 0.5f, -h * 0.1f, h * 0.9f,
            intArrayOf(if (storm) 0x55E5736A else 0x33D9B46A, 0x00000000), null, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, h, p)
        p.shader = null
        // dust motes
        for (i in 0 until dust.size / 2) {
            val x = dust[i * 2] * w
            // Each mote falls at 0.03, 0.06 or 0.09 heights per second by i % 3 and wraps with %
            // 1; mote 4 after 10 s has moved 0.6 heights.
            val y = ((dust[i * 2 + 1] + t * 0.03f * (i % 3 + 1)) % 1f) * h
            // Every fifth mote uses the brighter colour.
            p.color = if (i % 5 == 0) 0x66F4DFA6 else 0x22D9B46A
            c.drawCircle(x, y, (0.2f + (i % 3) * 0.15f) * u, p)
        }

        // items
        for (it in world.items) drawItem(c, it, t)

        // boss
        if (world.boss > 0f) drawBoss(c, world.bossX, world.bossY, world.bossR, t, u)

        // crown
        val blink = world.invuln > 0f && ((world.invuln * 12).toInt() % 2 == 0)
        // After death the crown stays visible only while hitFlash is above 0.5.
        if ((world.alive || world.hitFlash > 0.5f) && !blink) drawCrown(c, world.px, world.py, world.pr, t)

        // sparks
        for (s in world.sparks) {
            p.color = s.color
            // Sparks are opaque until life drops below 0.9, then fade linearly to zero.
            p.alpha = ((s.life / 0.9f).coerceIn(0f, 1f) * 255).toInt()
            c.drawCircle(s.x, s.y, 0.6f * u, p)
        }
        p.alpha = 255

        // pops
        for (pp in world.pops) {
            val a = pp.life.coerceIn(0f, 1f)
            // Alpha is set on both paints before outlined, which copies txtInk's alpha onto txt
            // after setting its colour.
            txt.alpha = (a * 255).toInt(); txtInk.alpha = txt.alpha
            outlined(c, pp.text, pp.x, pp.y, (if (pp.big) 7f else 5f) * u, pp.color)
            // Restored so later HUD text draws opaque.
            txt.alpha = 255; txtInk.alpha = 255
        }

        // hit flash
        if (world.hitFlash > 0f) {
            // hitFlash scales the alpha byte: hitFlash 1 gives alpha 80, 0.5 gives 40, over a
            // fixed RGB.
            p.color = ((world.hitFlash * 80).toInt() shl 24) or 0x00E5736A
            c.drawRect(0f, 0f, w, h, p)
        }

        // HUD
        if (running || !world.alive) drawHud(c, w, h, u)
    }

    private fun drawHud(c: Canvas, w: Float, h: Float, u: Float) {
        val top = h * 0.045f
        // XP bar
        val bx = w * 0.2f; val bw = w * 0.6f; val bh = u * 4.2f
        p.color = INK
        // A slightly larger ink pill behind the track forms a 0.6u border; corner radius bh keeps
        // both ends round.
        c.drawRoundRect(bx - u * 0.6f, top - u * 0.6f, bx + bw + u * 0.6f, top + bh + u * 0.6f, bh, bh, p)
        p.color = 0xFF2A2730.toInt()
        c.drawRoundRect(bx, top, bx + bw, top + bh, bh, bh, p)
        val f = (world.xp.toFloat() / world.xpNeed).coerceIn(0f, 1f)
        if (f > 0f) {
            p.shader = LinearGradient(bx, top, bx, top + bh, crown.hi, crown.lo, Shader.TileMode.CLAMP)
            // The fill is at least bh wide so its rounded ends never overlap: with bw 60u and f
            // 0.05 the 3u fill becomes 4.2u.
            c.drawRoundRect(bx, top, bx + max(bh, bw * f), top + bh, bh, bh, p)
            p.shader = null
        }
        txt.textAlign = Paint.Align.LEFT; txtInk.textAlign = Paint.Align.LEFT
        outlined(c, "Lvl ${world.level}", bx + u * 2f, top + bh * 0.78f, u * 3.4f, 0xFFF6F3EC.toInt())
        // Alignment goes back to CENTER, which the other outlined callers expect.
        txt.textAlign = Paint.Align.CENTER; txtInk.textAlign = Paint.Align.CENTER

        // hearts
        val hy = top + u * 12f
        for (i in 0 until world.maxHearts) {
            // Hearts are spaced 6u from x = 5u; indexes below hearts are red, the rest grey up to
            // maxHearts.
            outlined(c, "♥", u * 5f + i * u * 6f, hy, u * 6f, if (i < world.hearts) World.RED else 0xFF3A3640.toInt())
        }

        // gold count (top-right)
        txt.textAlign = Paint.Align.RIGHT; txtInk.textAlign = Paint.Align.RIGHT
        outlined(c, "${world.gold}", w - u * 4f, top + u * 12f, u * 7f, World.GOLD)
        txt.textAlign = Paint.Align.CENTER; txtInk.textAlign = Paint.Align.CENTER

        // combo
        if (world.combo >= 5) outlined(c, "COMBO ×${world.combo}", w / 2, top + u * 14f, u * 4f, World.GOLD)
        // storm indicator
        if (world.storm > 0f) outlined(c, "STORM ${world.storm.toInt() + 1}", w / 2, top + u * 20f, u * 4.5f, World.RED)

        // banner
        if (banner != null && bannerT > 0f) {
            val y = h * 0.24f
            p.color = 0xEE0B0A08.toInt()
            c.drawRoundRect(w * 0.06f, y - u * 7f, w * 0.94f, y + u * 4f, u * 3f, u * 3f, p)
            ink.color = crown.mid; ink.strokeWidth = u * 0.6f
            // Border uses the equipped crown's mid colour, then ink goes back to INK for the other
            // helpers.
            c.drawRoundRect(w * 0.06f, y - u * 7f, w * 0.94f, y + u * 4f, u * 3f, u * 3f, ink)
            ink.color = INK
            outlined(c, "✓ $banner", w / 2, y, u * 4.2f, 0xFFF6F3EC.toInt())
        }
    }

    private fun drawItem(c: Canvas, it: World.Item, t: Float) {
        p.alpha = 255
        val r = it.r
        // Outline thickness scales with item radius.
        ink.strokeWidth = r * 0.16f
        when (it.kind) {
            World.Kind.COIN -> {
                val sx = abs(sin(t * 4f + it.spin))
                // Horizontal scale swings between 0.55 and 1 about the coin centre to fake a spin;
                // spin offsets each coin's phase and save/restore confines the scale.
                c.save(); c.scale(0.55f + sx * 0.45f, 1f, it.x, it.y)
                p.shader = LinearGradient(it.x, it.y - r, it.x, it.y + r, World.GOLD, 0xFFA8823F.toInt(), Shader.TileMode.CLAMP)
                c.drawCircle(it.x, it.y, r, p); p.shader = null
                c.drawCircle(it.x, it.y, r, ink)
                p.color = 0x5514110A
                c.drawCircle(it.x, it.y, r * 0.6f, p)
                c.restore()
            }
            World.Kind.GEM -> {
                // Diamond outline: top and bottom tips at r, side points 0.85r out and 0.2r above
                // centre; a new Path is built per call.
                val path = Path()
                path.moveTo(it.x, it.y - r); path.lineTo(it.x + r * 0.85f, it.y - r * 0.2f)
                path.lineTo(it.x, it.y + r); path.lineTo(it.x - r * 0.85f, it.y - r * 0.2f); path.close()
                p.shader = LinearGradient(it.x - r, it.y - r, it.x + r, it.y + r, 0xFFCFFAEC.toInt(), 0xFF2FA588.toInt(), Shader.TileMode.CLAMP)
                c.drawPath(path, p); p.shader = null
                c.drawPath(path, ink)
            }
            World.Kind.SHIELD -> {
                p.color = 0x668FC9FF
                c.drawCircle(it.x, it.y, r, p)
                // The ring's radius pulses between 0.75r and 0.95r.
                ink.color = World.BLUE; c.drawCircle(it.x, it.y, r * (0.85f + 0.1f * sin(t * 6f)), ink)
                ink.color = INK
                // Baseline is pushed 0.4r down so the glyph sits around the centre.
                outlined(c, "🛡", it.x, it.y + r * 0.4f, r * 1.1f, World.BLUE)
            }
            World.Kind.HEART -> {
                p.color = 0x55E5736A
                c.drawCircle(it.x, it.y, r * (1.1f + 0.1f * sin(t * 7f)), p)
                outlined(c, "♥", it.x, it.y + r * 0.55f, r * 2f, World.RED)
            }
            else -> { // bombs
                // Every other kind is drawn as a bomb; ZIG and SPLIT get their own glow colour,
                // the rest World.RED.
                val glow = when (it.kind) { World.Kind.ZIG -> 0xFFE09A3E.toInt(); World.Kind.SPLIT -> 0xFFB05CE0.toInt(); else -> World.RED }
                p.color = 0xFF1A1A1F.toInt(); c.drawCircle(it.x, it.y, r, p)
                c.drawCircle(it.x, it.y, r, ink)
                // orbiting spikes
                val sp = 8
                p.color = glow
                for (i in 0 until sp) {
                    // Eight spikes 2π/8 apart (6.283 ≈ 2π) circle at 2 radians per second.
                    val a = i * 6.283f / sp + t * 2f
                    c.drawCircle(it.x + cos(a) * r * 1.12f, it.y + sin(a) * r * 1.12f, r * 0.16f, p)
                }
                // core flash
                p.color = glow
                // The core pulses between 0.7 and 1.3 times 0.26r.
                c.drawCircle(it.x, it.y, r * 0.26f * (1f + 0.3f * sin(t * 10f)), p)
                if (it.kind == World.Kind.SPLIT) {
                    // SPLIT bombs get a vertical slash; ink colour is restored after.
                    ink.color = glow; ink.strokeWidth = r * 0.1f
                    c.drawLine(it.x, it.y - r * 0.8f, it.x, it.y + r * 0.8f, ink); ink.color = INK
                }
            }
        }
    }

    private fun drawBoss(c: Canvas, x: Float, y: Float, r: Float, t: Float, u: Float) {
        p.alpha = 255
        // glow
        p.shader = RadialGradient(x, y, r * 2.2f, intArrayOf(0x66E5736A, 0x00000000), null, Shader.TileMode.CLAMP)
        c.drawCircle(x, y, r * 2.2f, p); p.shader = null
        // body
        p.color = 0xFF1A1A1F.toInt(); c.drawCircle(x, y, r, p)
        ink.strokeWidth = r * 0.1f; c.drawCircle(x, y, r, ink)
        // rotating spike ring
        p.color = World.RED
        // Twelve spikes turn at one radian per second.
        for (i in 0 until 12) {
            val a = i * 6.283f / 12 + t
            c.drawCircle(x + cos(a) * r * 1.1f, y + sin(a) * r * 1.1f, r * 0.12f, p)
        }
        // crown on top
        crownPath.reset()
        crownPath.moveTo(x - r * 0.6f, y - r * 0.85f); crownPath.lineTo(x - r * 0.7f, y - r * 1.45f)
        crownPath.lineTo(x - r * 0.25f, y - r * 1.1f); crownPath.lineTo(x, y - r * 1.6f)
        crownPath.lineTo(x + r * 0.25f, y - r * 1.1f); crownPath.lineTo(x + r * 0.7f, y - r * 1.45f)
        crownPath.lineTo(x + r * 0.6f, y - r * 0.85f); crownPath.close()
        p.color = World.RED; c.drawPath(crownPath, p)
        ink.strokeWidth = r * 0.07f; c.drawPath(crownPath, ink)
        // eyes
        p.color = 0xFFFFD27A.toInt()
        c.drawCircle(x - r * 0.35f, y - r * 0.05f, r * 0.15f, p)
        c.drawCircle(x + r * 0.35f, y - r * 0.05f, r * 0.15f, p)
        // angry brows
        ink.strokeWidth = r * 0.08f
        c.drawLine(x - r * 0.55f, y - r * 0.35f, x - r * 0.15f, y - r * 0.2f, ink)
        c.drawLine(x + r * 0.55f, y - r * 0.35f, x + r * 0.15f, y - r * 0.2f, ink)
        // HP bar
        val f = (world.boss / 15f).coerceIn(0f, 1f)
        val bw = r * 2.4f; val by = y + r * 1.45f
        p.color = INK; c.drawRoundRect(x - bw / 2 - u * 0.5f, by - u * 0.5f, x + bw / 2 + u * 0.5f, by + u * 2.5f, u, u, p)
        p.color = World.RED; c.drawRoundRect(x - bw / 2, by, x - bw / 2 + bw * f, by + u * 2f, u, u, p)
        outlined(c, "BOMB KING", x, by + u * 6f, u * 3.6f, World.RED)
    }

    private fun drawCrown(c: Canvas, x: Float, y: Float, r: Float, t: Float) {
        p.alpha = 255
        // glow
        p.shader = RadialGradient(x, y, r * 2.4f, intArrayOf((crown.mid and 0x00FFFFFF) or 0x55000000, 0x00000000), null, Shader.TileMode.CLAMP)
        c.drawCircle(x, y, r * 2.4f, p)

        // outline with 3 points
        crownPath.reset()
        crownPath.moveTo(x - r, y + r * 0.55f)
        crownPath.lineTo(x - r * 1.05f, y - r * 0.6f)
        crownPath.lineTo(x - r * 0.45f, y - r * 0.05f)
        crownPath.lineTo(x, y - r * 0.95f)
        crownPath.lineTo(x + r * 0.45f, y - r * 0.05f)
        crownPath.lineTo(x + r * 1.05f, y - r * 0.6f)
        crownPath.lineTo(x + r, y + r * 0.55f)
        crownPath.close()
        // Replaces the glow shader, so the same vertical gradient fills both the crown and its
        // band.
        p.shader = LinearGradient(x, y - r, x, y + r, crown.hi, crown.lo, Shader.TileMode.CLAMP)
        c.drawPath(crownPath, p)
        // band
        c.drawRect(x - r, y + r * 0.65f, x + r, y + r * 0.98f, p)
        p.shader = null
        ink.strokeWidth = r * 0.13f
        // Outlines are stroked after the fills so the ink edge lies over them.
        c.drawPath(crownPath, ink)
        c.drawRect(x - r, y + r * 0.65f, x + r, y + r * 0.98f, ink)
        // gem
        p.color = World.RED; c.drawCircle(x, y + r * 0.15f, r * 0.14f, p)
        c.drawCircle(x, y + r * 0.15f, r * 0.14f, ink)

        // shield aura
        if (world.shield) {
            ink.color = World.BLUE; ink.strokeWidth = r * 0.12f
            // The shield ring pulses by 6% of r around 1.6r, centred slightly below the crown
            // centre.
            c.drawCircle(x, y + r * 0.1f, r * (1.6f + sin(t * 8f) * 0.06f), ink)
            ink.color = INK
        }
    }
}
