/*
 * Acts as the single title screen. When the object is first accessed it queues the font, texture
 * atlas and map with the shared asset manager. Each frame then either advances loading or, once
 * all three have loaded, draws the instructions and the address phones should connect to. The
 * first fully loaded frame also builds the main screen's map. While this screen is shown, any key
 * switches the game to MainScreen, because the input processor is installed in show and removed in
 * hide.
 */
package uk.co.sytevia.transferencevoid.screen

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.ScreenAdapter
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.maps.tiled.TiledMap

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

import uk.co.sytevia.transferencevoid.TransferenceVoid

object StartScreen : ScreenAdapter() {

    val spriteBatch: SpriteBatch = SpriteBatch()

    /**
     * Set straight after MainScreen.loadMap in render, so the map is built once even though later
     * frames pass the same loaded check.
     */
    var mapInit = false

    init {
        TransferenceVoid.assetManager.load("fonts/envy_code_r_32.fnt", BitmapFont::class.java)
        TransferenceVoid.assetManager.load("textures/textures.atlas", TextureAtlas::class.java)
        TransferenceVoid.assetManager.load("maps/one.tmx", TiledMap::class.java)
    }

    override fun show() {
        Gdx.input.inputProcessor = inputProcessor
    }

    override fun hide() {
        Gdx.input.inputProcessor = null
    }

    /**
     * Starts the game on any key, whatever its keycode. The processor is built during
     * construction, before show can run.
     */
    val inputProcessor: InputAdapter = object : InputAdapter() {
        override fun keyDown(keycode: Int): Boolean {
            TransferenceVoid.screen = MainScreen
            return true
        }
    }

    override fun render(delta: Float) {
        if (TransferenceVoid.assetManager.isLoaded("fonts/envy_code_r_32.fnt") &&
                TransferenceVoid.assetManager.isLoaded("textures/textures.atlas") &&
                TransferenceVoid.assetManager.isLoaded("maps/one.tmx")) {

            // The map can only be built after maps/one.tmx and the atlas have loaded, which is why
            // this happens here and not in init.
            if (!mapInit) {
                MainScreen.loadMap()
                mapInit = true
            }

            Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

            val font = TransferenceVoid.assetManager.get("fonts/envy_code_r_32.fnt", BitmapFont::class.java)

            spriteBatch.begin()
            font.draw(spriteBatch, "Players on the left: Download the data from the terminals and transmit", 32f, 224f)
            font.draw(spriteBatch, "it to the players on the right", 32f, 192f)
            font.draw(spriteBatch, "Players on the right: Receive the transmissions from the players on", 32f, 160f)
            font.draw(spriteBatch, "the left and upload it to the core", 32f, 128f)
            // First site-local IPv4 address of this machine, without the leading '/', or localhost
            // where there is none
            val ip = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                    .flatMap { networkInterface ->
                        Collections.list(networkInterface.inetAddresses).stream()
                    }
                    .filter { address -> address is Inet4Address && address.isSiteLocalAddress }
                    .findFirst().map { it.toString().substring(1) }.orElse("localhost")
            // The address is found again on every frame by walking all network interfaces. The
            // port and path shown here are fixed text.
            font.draw(spriteBatch, "Connect your phone to $ip:30507/controller", 32f, 96f)
            font.draw(spriteBatch, "Press any key to start.", 32f, 64f)
            spriteBatch.end()
        } else {
            // Loading advances one update step per frame, so the screen keeps rendering until all
            // three assets pass the check above.
            TransferenceVoid.assetManager.update()
        }
    }

    /**
     * Only the batch is disposed here; the loaded assets stay with the shared asset manager for
     * the other screens.
     */
    override fun dispose() {
        spriteBatch.dispose()
    }
}
