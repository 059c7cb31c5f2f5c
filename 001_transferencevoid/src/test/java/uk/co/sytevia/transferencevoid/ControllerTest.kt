/*
 * Checks the phone side against one headless game, started once and switched to the main screen,
 * over HTTP and the WebSocket on port 30507. Tests run in Order sequence and build on each other:
 * the later tests drive the two players that test 3 makes.
 */
package uk.co.sytevia.transferencevoid

import com.badlogic.ashley.core.Entity
import com.badlogic.ashley.core.Family
import com.badlogic.gdx.Gdx
import org.junit.jupiter.api.Assertions.assertEquals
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
import uk.co.sytevia.transferencevoid.component.DATA
import uk.co.sytevia.transferencevoid.component.RayComponent
import uk.co.sytevia.transferencevoid.component.SPEED
import uk.co.sytevia.transferencevoid.screen.MainScreen
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The phone's side: the controller page, its script, and the players that phones drive. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ControllerTest {
    companion object {
        /**
         * Kept in the companion because JUnit by default makes a new instance for each test
         * method.
         */
        lateinit var shooter: Phone
        lateinit var target: Phone

        @JvmStatic
        @BeforeAll
        fun start() {
            TestGame.start()
            TestGame.play()
        }

        fun get(path: String): HttpResponse<String> = HttpClient.newHttpClient()
                .send(HttpRequest.newBuilder(URI.create("http://localhost:30507$path")).build(), HttpResponse.BodyHandlers.ofString())

        fun position(player: Entity) = onGameThread { BODY[player].body.position.let { it.x to it.y } }

        fun rays() = onGameThread { MainScreen.engine.getEntitiesFor(Family.all(RayComponent::class.java).get()).size() }
    }

    @Test
    @Order(1)
    fun `the controller page is served and names its script`() {
        val page = get("/controller")
        assertEquals(200, page.statusCode())
        assertTrue(page.body().contains("<script src=\"/js/controller.js\"></script>"))
    }

    @Test
    @Order(2)
    fun `scripts are served from js, and a path holding two dots is not`() {
        val script = get("/js/controller.js")
        assertEquals(200, script.statusCode())
        assertTrue(script.body().contains("/ws"))
        // The path puts .. before encoded backslashes to aim outside /js; it must get 404, not the
        // file.
        assertEquals(404, get("/js/..%5Chtml%5Ccontroller.html").statusCode())
    }

    @Test
    @Order(3)
    fun `each phone that joins gets a player at the spawn used least`() {
        shooter = Phone()
        target = Phone()
        // The first two phones take the first two spawns in the map's order, both at y 15.5.
        assertEquals(10.5f to 15.5f, position(shooter.player))
        assertEquals(26.5f to 15.5f, position(target.player))
    }

    @Test
    @Order(4)
    fun `forward moves the player along its heading while held, and a turn button turns it while held`() {
        // Each message is button then event: button 3 is forward, event 1 presses and event 2
        // releases.
        shooter.press(3, 1)
        await { position(shooter.player).first > 11f }
        assertEquals(15.5f, position(shooter.player).second, 0.01f)
        shooter.press(3, 2)
        await { onGameThread { BODY[shooter.player].body.linearVelocity.isZero } }
        val stopped = position(shooter.player)
        // The pause shows that the body does not drift after release.
        Thread.sleep(200)
        assertEquals(stopped, position(shooter.player))

        for ((button, turn) in listOf(1 to 2f, 2 to -2f)) {
            shooter.press(button, 1)
            await { onGameThread { BODY[shooter.player].body.angularVelocity } == turn }
            shooter.press(button, 2)
            await { onGameThread { BODY[shooter.player].body.angularVelocity } == 0f }
        }
    }

    @Test
    @Order(5)
    fun `fire hands the data to a player in line, and without data nothing is fired`() {
        // Undoes test 4's moves and turns so the shooter faces right, with the target straight
        // ahead at 26.5.
        place(shooter.player, 10.5f, 15.5f)
        shooter.press(4, 1)
        // With no data, nothing reaches the target within a second, so next yields one null.
        assertEquals(listOf(null), target.next(1))
        assertEquals(0 to 0, onGameThread { DATA[shooter.player].data to DATA[target.player].data })
        assertEquals(0, rays())

        onGameThread { DATA[shooter.player].data = 1 }
        shooter.press(4, 1)
        assertEquals(listOf<Byte>(1, 2), target.next(2))
        assertEquals(listOf<Byte>(1, 3), shooter.next(2))
        assertEquals(0 to 1, onGameThread { DATA[shooter.player].data to DATA[target.player].data })
        assertEquals(1, rays())
        await { rays() == 0 }
    }

    @Test
    @Order(6)
    fun `presses wait for the game thread, and one sent as a phone joins reaches its new player`() {
        // The runnable blocks the game thread until the latch opens, so presses that arrive
        // meanwhile cannot be applied.
        val frame = CountDownLatch(1)
        Gdx.app.postRunnable { frame.await() }
        shooter.press(1, 1)
        // A new phone sends a forward press straight after connecting, while its player cannot yet
        // exist.
        HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:30507/ws"), object : WebSocket.Listener {}).get(10, TimeUnit.SECONDS)
                .sendBinary(ByteBuffer.wrap(byteArrayOf(3, 1)), true).get(10, TimeUnit.SECONDS)
        Thread.sleep(200)
        // Read without onGameThread, which would time out on the blocked thread; a press applied
        // off the game thread would show here as non-zero.
        val turn = BODY[shooter.player].body.angularVelocity
        frame.countDown()
        assertEquals(0f, turn)
        // Speed 3 on the third player shows that the press sent on joining reached it.
        await { TestGame.players().let { it.size == 3 && onGameThread { SPEED[it[2]].speed } == 3f } }
    }
}
