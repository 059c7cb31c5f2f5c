/*
 * Starts an embedded Jetty web server on port 30507 that serves the controller page at
 * /controller, scripts under /js, and a web socket endpoint at /ws, then creates the asset manager
 * and shows the start screen. The server is started before any screen is set. dispose stops the
 * server and then disposes both screen objects.
 */
package uk.co.sytevia.transferencevoid

import com.badlogic.gdx.Game
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.maps.tiled.TiledMap
import com.badlogic.gdx.maps.tiled.TmxMapLoader
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.session.SessionHandler
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import uk.co.sytevia.transferencevoid.controller.ControllerHtmlServlet
import uk.co.sytevia.transferencevoid.controller.ControllerJsServlet
import uk.co.sytevia.transferencevoid.controller.ControllerWebSocketServlet
import uk.co.sytevia.transferencevoid.screen.MainScreen
import uk.co.sytevia.transferencevoid.screen.StartScreen

object TransferenceVoid : Game() {

    /**
     * Set only in create(), so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var assetManager: AssetManager
    lateinit var webServer: Server

    override fun create() {
        webServer = Server(30507)
        val context = ServletContextHandler()
        context.addServlet(ServletHolder(ControllerHtmlServlet()), "/controller")
        context.addServlet(ServletHolder(ControllerJsServlet()), "/js/*")
        context.addServlet(ServletHolder(ControllerWebSocketServlet()), "/ws")
        context.sessionHandler = SessionHandler()
        webServer.handler = context
        // If the port is already bound, start() throws and create() stops before assetManager is
        // set.
        webServer.start()

        assetManager = AssetManager()
        // Registered here so that any TiledMap loaded through assetManager uses TmxMapLoader.
        assetManager.setLoader(TiledMap::class.java, TmxMapLoader())
        setScreen(StartScreen)
    }

    override fun dispose() {
        webServer.stop()
        StartScreen.dispose()
        MainScreen.dispose()
    }
}
