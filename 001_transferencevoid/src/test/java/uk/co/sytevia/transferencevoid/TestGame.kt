package uk.co.sytevia.transferencevoid

import com.badlogic.ashley.core.Entity
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.backends.headless.HeadlessApplication
import com.badlogic.gdx.graphics.GL20
import org.mockito.Mockito
import org.mockito.Mockito.RETURNS_DEFAULTS
import uk.co.sytevia.transferencevoid.component.BODY
import uk.co.sytevia.transferencevoid.component.PLAYER_FAMILY
import uk.co.sytevia.transferencevoid.screen.MainScreen
import uk.co.sytevia.transferencevoid.screen.StartScreen
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.nio.IntBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Starts the game once per test JVM in libGDX's headless backend, with a GL whose shaders compile,
 * and waits for the start screen to build the level.
 */
object TestGame {
    fun start() {
        val gl = Mockito.mock(GL20::class.java) { call ->
            when (call.method.name) {
                "glCreateShader", "glCreateProgram" -> 1
                "glGetShaderiv", "glGetProgramiv" -> {
                    val status = call.arguments[1] == GL20.GL_COMPILE_STATUS || call.arguments[1] == GL20.GL_LINK_STATUS
                    (call.arguments[2] as IntBuffer).put(0, if (status) 1 else 0)
                    null
                }
                else -> RETURNS_DEFAULTS.answer(call)
            }
        }
        Gdx.gl = gl
        Gdx.gl20 = gl
        HeadlessApplication(TransferenceVoid)
        await { TransferenceVoid.screen != null }
        await { StartScreen.mapInit }
    }

    /** Runs [block] on the game thread between frames and returns its result or throws its failure. */
    fun <T> onGameThread(block: () -> T): T {
        val result = CompletableFuture<T>()
        Gdx.app.postRunnable {
            try {
                result.complete(block())
            } catch (failure: Throwable) {
                result.completeExceptionally(failure)
            }
        }
        try {
            return result.get(10, TimeUnit.SECONDS)
        } catch (failure: ExecutionException) {
            throw failure.cause!!
        }
    }

    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Switches to the main screen with a key press and waits for its assets. */
    fun play() {
        onGameThread { StartScreen.inputProcessor.keyDown(Input.Keys.SPACE) }
        await { MainScreen.init }
    }

    fun players(): List<Entity> = onGameThread { MainScreen.engine.getEntitiesFor(PLAYER_FAMILY).toList() }

    /** Places [player] at (x, y) metres facing right, awake, so that touching starts a contact. */
    fun place(player: Entity, x: Float, y: Float) = onGameThread {
        BODY[player].body.setTransform(x, y, 0f)
        BODY[player].body.isAwake = true
    }
}

/** A phone on the game's WebSocket, keeping every byte the game sends it. */
class Phone : WebSocket.Listener {
    val received = LinkedBlockingQueue<Byte>()
    val player: Entity
    private val socket: WebSocket

    init {
        val before = TestGame.players().size
        socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:30507/ws"), this).get(10, TimeUnit.SECONDS)
        TestGame.await { TestGame.players().size > before }
        player = TestGame.players()[before]
    }

    fun press(button: Int, event: Int) {
        socket.sendBinary(ByteBuffer.wrap(byteArrayOf(button.toByte(), event.toByte())), true).get(10, TimeUnit.SECONDS)
    }

    /** The next [count] bytes sent to this phone, waiting up to a second for each. */
    fun next(count: Int): List<Byte?> = List(count) { received.poll(1, TimeUnit.SECONDS) }

    override fun onBinary(webSocket: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
        while (data.hasRemaining()) received.add(data.get())
        webSocket.request(1)
        return null
    }
}
