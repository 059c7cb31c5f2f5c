/*
 * Configures the WebSocket endpoint so that each new connection gets its own ControllerWebSocket.
 * It also creates a new player entity on the game thread, linked to that socket through a
 * SocketComponent. Connections that stay idle for thirty minutes are closed.
 */
package uk.co.sytevia.transferencevoid.controller

import com.badlogic.gdx.Gdx

import java.util.concurrent.TimeUnit

import org.eclipse.jetty.websocket.servlet.WebSocketCreator
import org.eclipse.jetty.websocket.servlet.WebSocketServlet
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory

import uk.co.sytevia.transferencevoid.component.SocketComponent
import uk.co.sytevia.transferencevoid.screen.MainScreen

class ControllerWebSocketServlet : WebSocketServlet() {

    override fun configure(factory: WebSocketServletFactory) {

        factory.policy.idleTimeout = TimeUnit.MINUTES.toMillis(30)
        factory.creator = WebSocketCreator { _, _ ->
            val socket = ControllerWebSocket()
            // The player entity is created on the game thread
            Gdx.app.postRunnable {
                val player = MainScreen.createPlayer()
                player.add(SocketComponent(socket))
                socket.player = player
            }

            // The socket is returned before the posted runnable runs, so its player stays
            // unassigned until the game thread reaches that runnable.
            socket
        }
    }

}
