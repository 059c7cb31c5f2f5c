/*
 * Turns binary button messages from one phone controller into movement of the player entity bound
 * to it. The connection servlet assigns player from a runnable posted to the game thread.
 * onWebSocketBinary posts its handling to the same thread, so that assignment comes before any
 * message is handled. The session is held while the connection is open and cleared on close, and
 * text messages and errors are ignored.
 */
package uk.co.sytevia.transferencevoid.controller

import com.badlogic.ashley.core.Entity
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.Vector2

import org.eclipse.jetty.websocket.api.Session
import org.eclipse.jetty.websocket.api.WebSocketListener

import uk.co.sytevia.transferencevoid.component.BODY
import uk.co.sytevia.transferencevoid.component.DATA
import uk.co.sytevia.transferencevoid.component.SPEED
import uk.co.sytevia.transferencevoid.screen.MainScreen

import kotlin.math.cos
import kotlin.math.sin

class ControllerWebSocket : WebSocketListener {

    /**
     * Until the servlet's runnable assigns it, reading this throws
     * UninitializedPropertyAccessException.
     */
    lateinit var player: Entity

    /**
     * Null before connect and after close, so callers must check it before sending.
     */
    var session: Session? = null

    override fun onWebSocketError(cause: Throwable) {}

    override fun onWebSocketClose(statusCode: Int, reason: String?) {
        session = null
    }

    override fun onWebSocketConnect(session: Session) {
        this.session = session
    }

    override fun onWebSocketText(message: String) {
    }

    override fun onWebSocketBinary(payload: ByteArray, offset: Int, len: Int) {

        // Handled on the game thread, between physics steps, and after the runnable that assigns
        // the player.
        Gdx.app.postRunnable {
            val body = BODY.get(player).body
            val speed = SPEED.get(player)

            // payload[1] is the event (1 = pressed, 2 = released), payload[0] the button
            if (payload[1].toInt() == 1) {
                // On a press, buttons 1 and 2 spin the body at 2 or -2 radians per second, and
                // button 3 sets the speed to 3. Each of these also aims the velocity along the
                // current angle: at speed 3 and angle 0 it is (3, 0). Button 4 fires a ray only
                // while the player's data count is above zero. Other button numbers do nothing.
                when(payload[0].toInt()) {
                    1 -> {
                        body.angularVelocity = 2f
                        body.linearVelocity = Vector2(speed.speed * cos(body.angle), speed.speed * sin(body.angle))
                    }
                    2 -> {
                        body.angularVelocity = -2f
                        body.linearVelocity = Vector2(speed.speed * cos(body.angle), speed.speed * sin(body.angle))
                    }
                    3 -> {
                        speed.speed = 3f
                        body.linearVelocity = Vector2(speed.speed * cos(body.angle), speed.speed * sin(body.angle))
                    }
                    4 -> {
                        val data = DATA.get(player)
                        if (data.data > 0) {
                            MainScreen.createRay(player)
                        }
                    }
                }
            } else if (payload[1].toInt() == 2) {
                // On a release, buttons 1 and 2 stop the spin and button 3 sets the speed to 0, so
                // the velocity becomes (0, 0). Button 4 has no release action, and event values
                // other than 1 and 2 are ignored.
                when(payload[0].toInt()) {
                    1 -> {
                        body.angularVelocity = 0f
                        body.linearVelocity = Vector2(speed.speed * cos(body.angle), speed.speed * sin(body.angle))
                    }
                    2 -> {
                        body.angularVelocity = 0f
                        body.linearVelocity = Vector2(speed.speed * cos(body.angle), speed.speed * sin(body.angle))
                    }
                    3 -> {
                        speed.speed = 0f
                        body.linearVelocity = Vector2(speed.speed * cos(body.angle), speed.speed * sin(body.angle))
                    }
                }
            }
        }
    }
}
