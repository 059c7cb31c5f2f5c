/*
 * Plays one round in a headless libGDX application, each test taking the state the last one left:
 * the level built from the map, the main screen, data carried from a terminal to the goal, and the
 * round's end with the goal's count as the score. The carrier phone is kept in the companion
 * because test 5 makes it and test 6 uses it.
 */
package uk.co.sytevia.transferencevoid

import com.badlogic.ashley.core.Entity
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.maps.tiled.TiledMap
import com.badlogic.gdx.maps.tiled.TmxMapLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import uk.co.sytevia.transferencevoid.TestGame.await
import uk.co.sytevia.transferencevoid.TestGame.onGameThread
import uk.co.sytevia.transferencevoid.TestGame.place
import uk.co.sytevia.transferencevoid.component.BODY
import uk.co.sytevia.transferencevoid.component.BODY_FAMILY
import uk.co.sytevia.transferencevoid.component.DATA
import uk.co.sytevia.transferencevoid.component.GOAL_FAMILY
import uk.co.sytevia.transferencevoid.component.SPAWN
import uk.co.sytevia.transferencevoid.component.SPAWN_FAMILY
import uk.co.sytevia.transferencevoid.component.TERMINAL_FAMILY
import uk.co.sytevia.transferencevoid.component.TIMER
import uk.co.sytevia.transferencevoid.component.TIMER_FAMILY
import uk.co.sytevia.transferencevoid.screen.EndScreen
import uk.co.sytevia.transferencevoid.screen.MainScreen
import uk.co.sytevia.transferencevoid.screen.StartScreen
import uk.co.sytevia.transferencevoid.system.RenderSystem

/** A round from the start screen to quitting, in the order a player meets it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class GameTest {
    companion object {
        lateinit var carrier: Phone

        @JvmStatic
        @BeforeAll
        fun start() = TestGame.start()

        /**
         * The engine lists the terminal at 5.5, 15.5 first and the one at 5.5, 6.5 last, as test 2
         * checks.
         */
        fun terminal(): Entity = onGameThread { MainScreen.engine.getEntitiesFor(TERMINAL_FAMILY).first() }
        fun goal(): Entity = onGameThread { MainScreen.engine.getEntitiesFor(GOAL_FAMILY).first() }
    }

    @Test
    @Order(1)
    fun `start serves the controller, registers the TMX loader and shows the start screen`() {
        assertTrue(TransferenceVoid.webServer.isStarted)
        assertTrue(TransferenceVoid.assetManager.getLoader(TiledMap::class.java) is TmxMapLoader)
        assertSame(StartScreen, onGameThread { TransferenceVoid.screen })
    }

    @Test
    @Order(2)
    fun `the start screen builds the level from the map once`() = onGameThread {
        val engine = MainScreen.engine
        // Later tests and ControllerTest rely on these exact positions and this order.
        assertEquals(listOf(10.5f to 15.5f, 26.5f to 15.5f, 10.5f to 6.5f, 26.5f to 6.5f),
                engine.getEntitiesFor(SPAWN_FAMILY).map { SPAWN[it].x to SPAWN[it].y })
        assertEquals(listOf(5.5f to 15.5f, 5.5f to 6.5f),
                engine.getEntitiesFor(TERMINAL_FAMILY).map { BODY[it].body.position.x to BODY[it].body.position.y })
        assertEquals(32f to 11f, BODY[engine.getEntitiesFor(GOAL_FAMILY).first()].body.position.let { it.x to it.y })
        // Five walls, two terminals and the goal
        assertEquals(8, engine.getEntitiesFor(BODY_FAMILY).size())
    }

    @Test
    @Order(3)
    fun `the start screen draws on a machine without a LAN address too`() {
        // Strips the LAN interface's addresses so the screen must draw without one; the ip command
        // must succeed, which needs rights to change the interface.
        assertEquals(0, ProcessBuilder("ip", "addr", "flush", "dev", "lan0").start().waitFor())
        try {
            onGameThread { StartScreen.render(0f) }
        } finally {
            // Restores the address even if rendering throws, leaving the machine as it was.
            ProcessBuilder("ip", "addr", "add", "10.75.0.2/24", "dev", "lan0").start().waitFor()
        }
    }

    @Test
    @Order(4)
    fun `a key shows the main screen, which loads its assets and follows resizes`() {
        TestGame.play()
        assertSame(MainScreen, onGameThread { TransferenceVoid.screen })
        onGameThread { TransferenceVoid.resize(1920, 1080) }
        // After a 1920 by 1080 resize the viewport starts 320 pixels in, so it does not span the
        // full width.
        assertEquals(320, MainScreen.engine.getSystem(RenderSystem::class.java).viewport.screenX)
    }

    @Test
    @Order(5)
    fun `a terminal refills when its timer runs out and a touching player downloads its data, none from an empty one`() {
        val terminal = terminal()
        val empty = onGameThread { MainScreen.engine.getEntitiesFor(TERMINAL_FAMILY).last() }
        // Both terminals are emptied; the first gets 0.1 s left so it refills within the wait, the
        // other 60 s so it stays empty for this test.
        onGameThread {
            DATA[terminal].data = 0
            TIMER[terminal].timeRemaining = 0.1f
            DATA[empty].data = 0
            TIMER[empty].timeRemaining = 60f
        }
        await { onGameThread { DATA[terminal].data } == 1 }

        carrier = Phone()
        // 4.6 m is 0.9 m left of the terminals' centres; touching the empty one sends nothing, so
        // next yields one null.
        place(carrier.player, 4.6f, 6.5f)
        assertEquals(listOf(null), carrier.next(1))
        place(carrier.player, 4.6f, 15.5f)
        // The refilled terminal sends 1 then 2, and its unit moves to the carrier.
        assertEquals(listOf<Byte>(1, 2), carrier.next(2))
        assertEquals(1 to 0, onGameThread { DATA[carrier.player].data to DATA[terminal].data })
    }

    @Test
    @Order(6)
    fun `a player holding data uploads one unit to the goal, one without data none`() {
        val goal = goal()
        val empty = Phone()
        // 2.4 m left of the goal's centre at 32, 11; the carrier below is placed 2.4 m to the
        // right.
        place(empty.player, 29.6f, 11f)
        assertEquals(listOf(null), empty.next(1))
        assertEquals(0, onGameThread { DATA[goal].data })

        place(carrier.player, 34.4f, 11f)
        assertEquals(listOf<Byte>(3), carrier.next(1))
        assertEquals(1 to 0, onGameThread { DATA[goal].data to DATA[carrier.player].data })
    }

    @Test
    @Order(7)
    fun `the round timer counts down from 60 and the round ends 4 s past zero with the goal's count`() {
        // The round timer is the timer entity that is not a terminal; by now it must have run down
        // some of its 60 s, but less than half.
        val timer = onGameThread { MainScreen.engine.getEntitiesFor(TIMER_FAMILY).first { !TERMINAL_FAMILY.matches(it) } }
        val remaining = onGameThread { TIMER[timer].timeRemaining }
        assertTrue(remaining > 30f && remaining < 60f, "$remaining")
        // At -3.9 only 0.1 s is left before the end 4 s past zero; the score must be the goal's 1
        // unit from test 6.
        onGameThread { TIMER[timer].timeRemaining = -3.9f }
        await { onGameThread { TransferenceVoid.screen } is EndScreen }
        assertEquals(1, (TransferenceVoid.screen as EndScreen).score)
    }

    @Test
    @Order(8)
    fun `quitting stops the web server`() {
        Gdx.app.exit()
        // The server may stop only after exit returns, so this waits for it.
        await { TransferenceVoid.webServer.isStopped }
    }
}
