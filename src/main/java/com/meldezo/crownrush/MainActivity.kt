/*
 * Runs the game screen: onCreate restores the bank and chosen crown from SharedPreferences, stacks
 * the GameView and a menu panel in a FrameLayout, then opens the menu. The GameView reports event
 * codes through onEvents, where code 5 opens the game-over panel and code 6 opens the level-up
 * panel. Each panel is rebuilt by show, which clears the panel while text and button append views,
 * and close hides it and resumes play. Bank, stars, owned crowns, mission tiers, run count and the
 * last shown ad all persist in one preferences file through save.
 */
package com.meldezo.crownrush

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The menu shows one card per visit, in list order, and stores the shown card's id under "ad" to
 * pick the next one.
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

// One mission of each type is always open; "runs" is the type Mission counts under its else branch.
private val MISSIONS = listOf("gems", "gold", "storm", "level", "runs")

/**
 * The screen is built in code: the GameView fills it and one panel over it shows the current menu
 * (start, shop, level-up or game over), or hides while a run is played.
 */
class MainActivity : Activity() {
    lateinit var gameView: GameView; private set
    private lateinit var panel: LinearLayout
    private val prefs by lazy { getSharedPreferences("crownrush", MODE_PRIVATE) }
    // Revives used in the current run: play resets it to zero, and gameOver offers no revive once
    // it reaches two.
    private var revives = 0
    private var banked = 0       // gold of this run already added to the bank
    // Set in onPause so that onResume restarts only a run that was in play, not one held behind a
    // panel.
    private var wasRunning = false

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        gameView = GameView(this) { onEvents(it) }
        gameView.bank = prefs.getInt("bank", 0)
        // A missing or unknown stored id falls back to the first crown.
        gameView.crown = CROWNS.firstOrNull { it.id == prefs.getString("crown", null) } ?: CROWNS[0]
        panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setBackgroundColor(0xD90B0A08.toInt()); setPadding(32, 24, 32, 24)
            isClickable = true   // taps on the panel don't steer the crown behind it
        }
        val root = FrameLayout(this)
        root.addView(gameView, FrameLayout.LayoutParams(-1, -1))
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the panel spans the width, takes its own
        // height and sits centred.
        root.addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        setContentView(root)
        root.padForSystemBars()
        menu()
    }

    override fun onPause() { super.onPause(); wasRunning = gameView.running; gameView.pause() }
    override fun onResume() { super.onResume(); if (wasRunning) gameView.resume() }

    private fun onEvents(ev: List<Int>) {
        checkMissions()
        // Game over wins: if codes 5 and 6 arrive in one batch, only the game-over panel is shown.
        if (5 in ev) gameOver() else if (6 in ev) levelUp()
    }

    private fun play() {
        panel.visibility = View.GONE; revives = 0; banked = 0
        gameView.start()
        // The run is counted at its start, so a "runs" mission can complete as the run begins.
        save { putInt("runs", prefs.getInt("runs", 0) + 1) }
        checkMissions()
    }

    private fun levelUp() {
        val w = gameView.world; val offers = w.offers()
        // With nothing left to offer, the panel just closes and play continues.
        if (offers.isEmpty()) return close()
        gameView.pause()
        show {
            text("Level ${w.level}", 28f)
            for (p in offers) button("${p.icon} ${p.title}  Lv ${w.lvl(p) + 1}\n${p.desc}") {
                // The panel reopens with fresh offers for as long as w.pendingLevelUps stays above
                // zero.
                w.choose(p); if (w.pendingLevelUps > 0) levelUp() else close()
            }
        }
    }

    private fun gameOver() {
        val w = gameView.world
        // Only gold not yet banked is added, because a revived run keeps its gold: dying at 120
        // banks 120, and dying again at 200 banks 80 more.
        addBank(w.gold - banked); banked = w.gold
        show {
            text("Game over", 28f)
            text("Gold ${w.gold}   Gems ${w.gems}   Level ${w.level}")
            text("Bank ${gameView.bank} gold")
            // The first revive restores every heart, the second only one.
            if (revives < 2) button("Revive") { w.revive(revives++ == 0); close() }
            button("Play again") { play() }
            button("Menu") { gameView.pause(); w.reset(); menu() }
        }
    }

    private fun menu() {
        // indexOfFirst gives -1 for a missing id, so the rotation starts at index 0, and modulo
        // wraps the last card back to the first (index 5 + 1 = 6, and 6 % 6 = 0).
        val ad = HOUSE_ADS[(HOUSE_ADS.indexOfFirst { it.id == prefs.getString("ad", null) } + 1) % HOUSE_ADS.size]
        save { putString("ad", ad.id) }
        show {
            text("Crown Rush", 32f)
            text("Bank ${gameView.bank} gold   ★ ${prefs.getInt("stars", 0)}")
            for (m in MISSIONS.map(::mission)) text("${m.text}  +${m.bonus} gold ${m.stars}★", 13f)
            button("Play") { play() }
            button("Shop") { shop() }
            text(ad.name, 18f); text(ad.line, 13f)
            button(ad.cta) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ad.url))) }
        }
    }

    // The explicit Unit type is needed because the expression body calls shop recursively. The
    // note appears under the list, for example "180 more gold needed" for a price of 300 with 120
    // banked.
    private fun shop(note: String = ""): Unit = show {
        text("Shop   ${gameView.bank} gold", 24f)
        val owned = prefs.getStringSet("owned", emptySet())!!
        for (c in CROWNS) {
            // Crowns with price 0 count as owned without being in the stored set.
            val has = c.price == 0 || c.id in owned
            button("${c.name}   ${if (c == gameView.crown) "in use" else if (has) "owned" else c.price}") {
                if (!has && gameView.bank < c.price) return@button shop("${c.price - gameView.bank} more gold needed")
                // owned + c.id builds a new set rather than changing the one read from prefs.
                if (!has) { addBank(-c.price); save { putStringSet("owned", owned + c.id) } }
                // The crown is switched and saved whether it was just bought or already owned, and
                // invalidate redraws it.
                gameView.crown = c; gameView.invalidate(); save { putString("crown", c.id) }
                shop()
            }
        }
        if (note.isNotEmpty()) text(note)
        button("Back") { menu() }
    }

    private fun mission(t: String) = Mission(t, prefs.getInt("tier.$t", 0))

    private fun checkMissions() {
        val w = gameView.world
        for (m in MISSIONS.map(::mission)) {
            // Every counter is read from the current run except "runs", which is the lifetime
            // total kept in prefs.
            val n = when (m.type) { "gems" -> w.gems; "gold" -> w.gold; "storm" -> w.stormsSurvived; "level" -> w.level; else -> prefs.getInt("runs", 0) }
            if (n < m.target) continue
            gameView.showBanner(m.text); addBank(m.bonus)
            // A completed mission moves up exactly one tier per call. A gold run at 160 passes
            // tier 0 (target 50) and becomes tier 1 (target 150), which it meets only on the next
            // call.
            save { putInt("stars", prefs.getInt("stars", 0) + m.stars); putInt("tier.${m.type}", m.tier + 1) }
        }
    }

    private fun addBank(n: Int) { gameView.bank += n; save { putInt("bank", gameView.bank) } }
    // Every change inside f is committed together by apply.
    private fun save(f: SharedPreferences.Editor.() -> Unit) = prefs.edit().apply(f).apply()

    // resume is skipped while a run is already going, so closing a panel never restarts play.
    private fun close() { panel.visibility = View.GONE; if (!gameView.running) gameView.resume() }
    // Clearing first means each panel is built from scratch, with no views left over from the last
    // one.
    private fun show(fill: () -> Unit) { panel.removeAllViews(); fill(); panel.visibility = View.VISIBLE }
    private fun text(s: String, size: Float = 16f) = panel.addView(TextView(this).apply {
        text = s; textSize = size; gravity = Gravity.CENTER; setTextColor(0xFFF6F3EC.toInt())
    })
    private fun button(s: String, f: () -> Unit) = panel.addView(Button(this).apply {
        // isAllCaps is off so titles, levels and the two-line power descriptions show as written.
        text = s; isAllCaps = false; setOnClickListener { f() }
    })
}
