/*
 * A libGDX screen object that builds and runs the game on an Ashley engine holding render,
 * physics, timer and terminal-data systems. Construction queues every asset, and render keeps
 * stepping the asset manager until isLoaded is true. It then runs onLoad once to start the music,
 * install the Box2D contact listener that moves data units between bodies, and add the countdown
 * entity. Only after that does render tick the engine. loadMap, createPlayer and createRay fetch
 * assets with get, so they need loading finished; positions are kept in world units and multiplied
 * by 32 to get pixels.
 */
package uk.co.sytevia.transferencevoid.screen

import com.badlogic.ashley.core.Engine
import com.badlogic.ashley.core.Entity
import com.badlogic.gdx.ScreenAdapter
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.maps.tiled.TiledMap
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer
import com.badlogic.gdx.physics.box2d.BodyDef
import com.badlogic.gdx.physics.box2d.ContactImpulse
import com.badlogic.gdx.physics.box2d.ContactListener
import com.badlogic.gdx.physics.box2d.Contact
import com.badlogic.gdx.physics.box2d.FixtureDef
import com.badlogic.gdx.physics.box2d.Manifold
import com.badlogic.gdx.physics.box2d.PolygonShape
import com.badlogic.gdx.utils.Timer

import java.nio.ByteBuffer
import java.util.Random

import uk.co.sytevia.transferencevoid.TransferenceVoid
import uk.co.sytevia.transferencevoid.component.BODY
import uk.co.sytevia.transferencevoid.component.BodyComponent
import uk.co.sytevia.transferencevoid.component.DATA
import uk.co.sytevia.transferencevoid.component.DATA_FAMILY
import uk.co.sytevia.transferencevoid.component.DataComponent
import uk.co.sytevia.transferencevoid.component.GOAL
import uk.co.sytevia.transferencevoid.component.GOAL_FAMILY
import uk.co.sytevia.transferencevoid.component.GoalComponent
import uk.co.sytevia.transferencevoid.component.PLAYER_FAMILY
import uk.co.sytevia.transferencevoid.component.RAY
import uk.co.sytevia.transferencevoid.component.RayComponent
import uk.co.sytevia.transferencevoid.component.RenderableComponent
import uk.co.sytevia.transferencevoid.component.SOCKET
import uk.co.sytevia.transferencevoid.component.SPAWN
import uk.co.sytevia.transferencevoid.component.SPAWN_FAMILY
import uk.co.sytevia.transferencevoid.component.SpawnComponent
import uk.co.sytevia.transferencevoid.component.SpeedComponent
import uk.co.sytevia.transferencevoid.component.TIMER
import uk.co.sytevia.transferencevoid.component.TimerComponent
import uk.co.sytevia.transferencevoid.system.PhysicsSystem
import uk.co.sytevia.transferencevoid.system.RenderSystem
import uk.co.sytevia.transferencevoid.system.TerminalDataSystem
import uk.co.sytevia.transferencevoid.system.TimerSystem

object MainScreen : ScreenAdapter() {
    val engine: Engine
    /**
     * Stays false until onLoad has run; render uses it to choose between loading assets and
     * updating the engine.
     */
    var init = false

    /**
     * Runs once, on first access to the object. The load calls only queue the assets; they are
     * read in steps by assetManager.update in render.
     */
    init {
        engine = Engine()
        val renderSystem = RenderSystem(1280f, 720f)
        engine.addSystem(renderSystem)
        val physicsSystem = PhysicsSystem()
        engine.addSystem(physicsSystem)
        val timerSystem = TimerSystem()
        engine.addSystem(timerSystem)
        val terminalDataSystem = TerminalDataSystem()
        engine.addSystem(terminalDataSystem)

        // These paths must match isLoaded and every get call exactly, or loading never counts as
        // finished or get cannot find the asset.
        TransferenceVoid.assetManager.load("textures/textures.atlas", TextureAtlas::class.java)
        TransferenceVoid.assetManager.load("maps/one.tmx", TiledMap::class.java)
        TransferenceVoid.assetManager.load("sounds/Download.wav", Sound::class.java)
        TransferenceVoid.assetManager.load("sounds/Transfer.wav", Sound::class.java)
        TransferenceVoid.assetManager.load("sounds/Upload.wav", Sound::class.java)
        TransferenceVoid.assetManager.load("fonts/envy_code_r_32.fnt", BitmapFont::class.java)
        TransferenceVoid.assetManager.load("music/Transference Void Music 1 min.ogg", Music::class.java)
    }

    /**
     * Places the new player at the spawn used least so far. sortedBy keeps ties in engine order,
     * so with two unused spawns the first is chosen, its count goes to 1, and the next player goes
     * to the second. With no spawn entities the body starts at the origin. Entities that reach
     * createRay or the contact listener's transfers must also carry the component SOCKET reads,
     * which this method does not add.
     */
    fun createPlayer(): Entity {
        val physicsSystem: PhysicsSystem = engine.getSystem(PhysicsSystem::class.java)
        val player = Entity()
        val spawn = engine.getEntitiesFor(SPAWN_FAMILY)
                .map(SPAWN::get)
                .sortedBy(SpawnComponent::spawns)
                .firstOrNull()

        spawn?.let { it.spawns++ }
        val bodyDef = BodyDef()
        bodyDef.type = BodyDef.BodyType.DynamicBody
        // Spawn coordinates are already in world units, since loadMap divides map pixels by 32.
        bodyDef.position.set(spawn?.x ?: 0f, spawn?.y ?: 0f)
        val polygonShape = PolygonShape()
        // A triangle pointing along +x, so body angle 0 faces right, the same direction createRay
        // fires along.
        polygonShape.set(floatArrayOf(-0.5f, -0.5f, 0.5f, 0f, -0.5f, 0.5f))
        val fixtureDef = FixtureDef()
        fixtureDef.shape = polygonShape
        fixtureDef.density = 1f
        fixtureDef.friction = 0f
        fixtureDef.restitution = 0f
        val body = physicsSystem.world.createBody(bodyDef)
        body.createFixture(fixtureDef)
        // Box2D copies the shape into the fixture, so the shape can be freed once the fixture
        // exists.
        polygonShape.dispose()
        player.add(BodyComponent(body))
        // The contact listener casts each body's userData to Entity, so every body in the world
        // needs its entity set here.
        body.userData = player
        player.add(SpeedComponent(0f))
        val textureAtlas: TextureAtlas = TransferenceVoid.assetManager.get("textures/textures.atlas", TextureAtlas::class.java)
        val playerTexture = textureAtlas.findRegion("triangle")
        // Draws the one-unit cell from its bottom-left corner in pixels and rotates it about its
        // centre (16, 16) by the body angle.
        player.add(RenderableComponent { delta, batch ->
            batch.draw(playerTexture, (body.position.x - 0.5f) * 32f, (body.position.y - 0.5f) * 32f,
                    16f, 16f, playerTexture.originalWidth.toFloat(), playerTexture.originalHeight.toFloat(), 1f, 1f,
                    Math.toDegrees(body.angle.toDouble()).toFloat())
        })
        // Starts empty; data is set to 1 by pickups and ray hits, and the goal branch of the
        // contact listener takes it one unit at a time.
        player.add(DataComponent(0))
        engine.addEntity(player)
        return player
    }

    /**
     * Fires from the player's centre, in pixels, along the body angle, and hands data to every
     * other player the segment passes near.
     */
    fun createRay(player: Entity): Entity {
        val ray = Entity()
        val x = BODY[player].body.position.x * 32f
        val y = BODY[player].body.position.y * 32f
        val angle = BODY[player].body.angle
        val rayComponent = RayComponent(x, y, angle)
        ray.add(rayComponent)
        val textureAtlas = TransferenceVoid.assetManager.get("textures/textures.atlas", TextureAtlas::class.java)
        val texture = textureAtlas.findRegion("ray")
        ray.add(RenderableComponent { delta, batch ->
            batch.draw(texture, RAY[ray].x, RAY[ray].y, 0f, 0f, 1470f, 1f, 1f, 1f, Math.toDegrees(RAY[ray].angle.toDouble()).toFloat())
        })
        engine.addEntity(ray)
        // Removes the ray's sprite after half a second. libGDX Timer tasks are posted to the
        // render thread, so removing the entity here does not race with engine.update.
        Timer.schedule(object : Timer.Task() {
            override fun run() {
                engine.removeEntity(ray)
            }
        }, 0.5f)
        // Only the hit test below uses the 1500-pixel segment from A to B; the sprite is drawn
        // 1470 pixels long.
        for (other in engine.getEntitiesFor(PLAYER_FAMILY)) {
            if (other != player) {
                val ex = BODY[other].body.position.x * 32
                val ey = BODY[other].body.position.y * 32
                val ax = RAY[ray].x
                val ay = RAY[ray].y
                val bx = RAY[ray].x + 1500f * Math.cos(RAY[ray].angle.toDouble()).toFloat()
                val by = RAY[ray].y + 1500f * Math.sin(RAY[ray].angle.toDouble()).toFloat()
                // Distance from the other player to the ray segment (a, b)
                val rn = (ex - ax) * (bx - ax) + (ey - ay) * (by - ay)
                val rd = (bx - ax) * (bx - ax) + (by - ay) * (by - ay)
                val r = rn / rd
                val s = ((ay - ey) * (bx - ax) - (ax - ex) * (by - ay)) / rd
                val distanceLine = Math.abs(s) * Math.sqrt(rd.toDouble()).toFloat()
                // When the foot of the perpendicular lies outside the segment, the nearest
                // endpoint is used instead. For E=(-20,0), r is below 0, dist1=400 and the
                // distance is 20, which misses.
                val distanceSegment = if (r >= 0 && r <= 1) {
                    distanceLine
                } else {
                    val dist1 = (ex - ax) * (ex - ax) + (ey - ay) * (ey - ay)
                    val dist2 = (ex - bx) * (ex - bx) + (ey - by) * (ey - by)
                    if (dist1 < dist2) {
                        Math.sqrt(dist1.toDouble()).toFloat()
                    } else {
                        Math.sqrt(dist2.toDouble()).toFloat()
                    }
                }
                // The test uses 16 pixels, half a player cell. On a hit the target's data is set
                // to 1, not incremented, and the shooter's is cleared whether or not it held any.
                // Every other player within range is handled this way.
                if (distanceSegment <= 16) {
                    DATA[other].data = 1
                    DATA[player].data = 0
                    // Bytes go out asynchronously through each player's session; when the session
                    // is null the send is skipped.
                    SOCKET[other].socket.session?.remote?.sendBytesByFuture(ByteBuffer.wrap(byteArrayOf(1)))
                    SOCKET[other].socket.session?.remote?.sendBytesByFuture(ByteBuffer.wrap(byteArrayOf(2)))
                    SOCKET[player].socket.session?.remote?.sendBytesByFuture(ByteBuffer.wrap(byteArrayOf(1)))
                    SOCKET[player].socket.session?.remote?.sendBytesByFuture(ByteBuffer.wrap(byteArrayOf(3)))
                    TransferenceVoid.assetManager.get("sounds/Transfer.wav", Sound::class.java).play()
                }
            }
        }
        return ray
    }

    /**
     * Needs to name every asset queued in the constructor, since onLoad and later code use get on
     * all of them.
     */
    private fun isLoaded(): Boolean {
        return TransferenceVoid.assetManager.isLoaded("textures/textures.atlas")
                && TransferenceVoid.assetManager.isLoaded("maps/one.tmx")
                && TransferenceVoid.assetManager.isLoaded("sounds/Download.wav")
                && TransferenceVoid.assetManager.isLoaded("sounds/Transfer.wav")
                && TransferenceVoid.assetManager.isLoaded("sounds/Upload.wav")
                && TransferenceVoid.assetManager.isLoaded("fonts/envy_code_r_32.fnt")
                && TransferenceVoid.assetManager.isLoaded("music/Transference Void Music 1 min.ogg")
    }

    /**
     * Runs once, in the first frame where isLoaded is true; the engine is first updated on the
     * following frame.
     */
    private fun onLoad() {
        val renderSystem: RenderSystem = engine.getSystem(RenderSystem::class.java)
        val physicsSystem: PhysicsSystem = engine.getSystem(PhysicsSystem::class.java)

        TransferenceVoid.assetManager.get("music/Transference Void Music 1 min.ogg", Music::class.java).play()

        // Box2D calls beginContact during the world step when two fixtures start touching.
        // Contacts count only if both entities match DATA_FAMILY, so walls, which have no
        // DataComponent, still collide but are ignored here.
        physicsSystem.world.setContactListener(object : ContactListener {
            override fun endContact(contact: Contact) {}
            override fun beginContact(contact: Contact) {
                val e1 = contact.fixtureA.body.userData as Entity
                val e2 = contact.fixtureB.body.userData as Entity
                if (DATA_FAMILY.matches(e1) && DATA_FAMILY.matches(e2)) {
                    // Terminals and goals are static bodies, and Box2D reports no contacts between
                    // two static bodies, so the other side of a goal contact is a dynamic body.
                    // Each new contact moves one unit: a player holding 2 must touch the goal
                    // twice to empty.
                    if (GOAL_FAMILY.matches(e1) || GOAL_FAMILY.matches(e2)) {
                        val goal = if (GOAL_FAMILY.matches(e1)) e1 else e2
                        val player = if (GOAL_FAMILY.matches(e1)) e2 else e1
                        if (DATA[player].data > 0) {
                            DATA[goal].data++
                            DATA[player].data--
                            SOCKET[player].socket.session?.remote?.sendBytesByFuture(ByteBuffer.wrap(byteArrayOf(3)))
                            TransferenceVoid.assetManager.get("sounds/Upload.wav", Sound::class.java).play()
                        }
                    } else if (PLAYER_FAMILY.matches(e1) && DATA[e2].data > 0) {
                        DATA[e2].data = 0
                        DATA[e1].data = 1
                        SOCKET[e1].socket.session?.remote?.sendBytesByFuture(ByteBuffer.wrap(byteArrayOf(1)))
                        SOCKET[e1].socket.session?.remote?.sendBytesByFuture(ByteBuffer.wrap(byteArrayOf(2)))
                        TransferenceVoid.assetManager.get("sounds/Download.wav", Sound::class.java).play()
                    } else if (PLAYER_FAMILY.matches(e2) && DATA[e1].data > 0) {
                        DATA[e1].data = 0
                        DATA[e2].data = 1
                        SOCKET[e2].socket.session?.remote?.sendBytesByFuture(ByteBuffer.wrap(byteArrayOf(1)))
                        SOCKET[e2].socket.session?.remote?.sendBytesByFuture(ByteBuffer.wrap(byteArrayOf(2)))
                        TransferenceVoid.assetManager.get("sounds/Download.wav", Sound::class.java).play()
                    }
                }
            }

            override fun preSolve(contact: Contact, oldManifold: Manifold) {}
            override fun postSolve(contact: Contact, impulse: ContactImpulse) {}
        })
        // The countdown entity starts at 60 seconds and is drawn centred at the top of the screen.
        val timer = Entity()
        timer.add(TimerComponent(60f))
        val textureAtlas = TransferenceVoid.assetManager.get("textures/textures.atlas", TextureAtlas::class.java)
        val timerTexture = textureAtlas.findRegion("timer")
        val font = TransferenceVoid.assetManager.get("fonts/envy_code_r_32.fnt", BitmapFont::class.java)
        val glyphLayout = GlyphLayout(font, "")
        timer.add(RenderableComponent { delta, batch ->
            batch.draw(timerTexture, (renderSystem.viewport.screenWidth - timerTexture.originalWidth) / 2f, (renderSystem.viewport.screenHeight - timerTexture.originalHeight).toFloat())
            // Rounds up, then remaps the final values: ceil 2 shows 3, 1 and 0 show 2, -1 and -2
            // show 1, and anything below -2 shows 0. For example, timeRemaining -2.5 gives ceil
            // -2, which shows 1, while -3.5 shows 0.
            var timerValue = Math.ceil(TIMER[timer].timeRemaining.toDouble()).toInt()
            if (timerValue == 2) {
                timerValue = 3
            } else if (timerValue == 1) {
                timerValue = 2
            } else if (timerValue == 0) {
                timerValue = 2
            } else if (timerValue == -1) {
                timerValue = 1
            } else if (timerValue == -2) {
                timerValue = 1
            } else if (timerValue < -2) {
                timerValue = 0
            }
            // The font is a shared asset, and above 10 its colour is left unchanged, so the text
            // takes whatever colour was last set on it, such as the white the goal renderer sets.
            if (timerValue <= 10) {
                font.color = Color.YELLOW
            }
            if (timerValue <= 3) {
                font.color = Color.RED
            }
            val timerText = Math.max(timerValue, 0).toString()
            glyphLayout.setText(font, timerText)
            font.draw(batch, timerText, (renderSystem.viewport.screenWidth - glyphLayout.width) / 2f, renderSystem.viewport.screenHeight - glyphLayout.height)
        })
        engine.addEntity(timer)
        init = true
    }

    /**
     * Converts the map's "objects" layer into entities. Object pixels are divided by 32, and each
     * body is centred on its rectangle. Example: x=64, y=96, width=64, height=32 gives centre (3,
     * 3.5) and half extents (1, 0.5).
     */
    fun loadMap() {
        val physicsSystem: PhysicsSystem = engine.getSystem(PhysicsSystem::class.java)
        val renderSystem: RenderSystem = engine.getSystem(RenderSystem::class.java)
        val map = TransferenceVoid.assetManager["maps/one.tmx", TiledMap::class.java]
        val layer = map.layers["objects"]
        for (mapObject in layer.objects) {
            val x = mapObject.properties["x", Float::class.java] / 32f
            val y = mapObject.properties["y", Float::class.java] / 32f
            val w = mapObject.properties["width", Float::class.java] / 32f
            val h = mapObject.properties["height", Float::class.java] / 32f
            // Objects without a type are skipped, and types the when does not list create nothing.
            val type = mapObject.properties["type", String::class.java] ?: continue
            when (type) {
                "terminal" -> {
                    val terminal = Entity()
                    val bodyDef = BodyDef()
                    bodyDef.type = BodyDef.BodyType.StaticBody
                    bodyDef.position.set(x + w / 2, y + h / 2)
                    val shape = PolygonShape()
                    shape.setAsBox(w / 2, h / 2)
                    val fixtureDef = FixtureDef()
                    fixtureDef.shape = shape
                    fixtureDef.density = 1f
                    fixtureDef.restitution = 0f
                    fixtureDef.friction = 0f
                    val body = physicsSystem.world.createBody(bodyDef)
                    body.createFixture(fixtureDef)
                    shape.dispose()
                    terminal.add(BodyComponent(body))
                    terminal.add(DataComponent(0))
                    val random = Random()
                    // Gives each terminal its own start value of 0, 1 or 2 seconds in a new
                    // TimerComponent.
                    terminal.add(TimerComponent(random.nextInt(3).toFloat()))
                    val textureAtlas: TextureAtlas = TransferenceVoid.assetManager.get("textures/textures.atlas", TextureAtlas::class.java)
                    val terminalDataTexture = textureAtlas.findRegion("term_data")
                    // Draws the data sprite only while the terminal holds data, as a one-unit cell
                    // at the body centre whatever the object's size.
                    terminal.add(RenderableComponent { delta, batch ->
                        if (DATA[terminal].data > 0) {
                            batch.draw(terminalDataTexture, (BODY[terminal].body.position.x - 0.5f) * 32f, (BODY[terminal].body.position.y - 0.5f) * 32f)
                        }
                    })
                    body.userData = terminal
                    engine.addEntity(terminal)
                }
                "spawn" -> {
                    val spawn = Entity()
                    // A spawn has no body, only a centre point and a use count for createPlayer.
                    spawn.add(SpawnComponent(x + w / 2, y + h / 2))
                    engine.addEntity(spawn)
                }
                "goal" -> {
                    val goal = Entity()
                    val bodyDef = BodyDef()
                    bodyDef.type = BodyDef.BodyType.StaticBody
                    bodyDef.position.set(x + w / 2, y + h / 2)
                    val shape = PolygonShape()
                    shape.setAsBox(w / 2, h / 2)
                    val fixtureDef = FixtureDef()
                    fixtureDef.shape = shape
                    fixtureDef.density = 1f
                    fixtureDef.restitution = 0f
                    fixtureDef.friction = 0f
                    val body = physicsSystem.world.createBody(bodyDef)
                    body.createFixture(fixtureDef)
                    shape.dispose()
                    goal.add(BodyComponent(body))
                    body.userData = goal
                    goal.add(DataComponent(0))
                    // The goal counts as complete once its data reaches the target of 5.
                    goal.add(GoalComponent(5))
                    val textureAtlas: TextureAtlas = TransferenceVoid.assetManager.get("textures/textures.atlas", TextureAtlas::class.java)
                    val goalTexture = textureAtlas.findRegion("goal_fin")
                    val font = TransferenceVoid.assetManager.get("fonts/envy_code_r_32.fnt", BitmapFont::class.java)
                    val glyphLayout = GlyphLayout(font, "")
                    // When the target is met, the finish sprite is drawn over a 4-by-4-unit area
                    // centred on the body. Otherwise the number still needed is centred on the
                    // goal, for example 3 when it holds 2.
                    goal.add(RenderableComponent { delta, batch ->
                        if (DATA[goal].data >= GOAL[goal].target) {
                            batch.draw(goalTexture, (BODY[goal].body.position.x - 2) * 32f, (BODY[goal].body.position.y - 2) * 32f)
                        } else {
                            val remaining = GOAL[goal].target - DATA[goal].data
                            glyphLayout.setText(font, remaining.toString())
                            font.color = Color.WHITE
                            font.draw(batch, remaining.toString(), BODY[goal].body.position.x * 32f - glyphLayout.width / 2, BODY[goal].body.position.y * 32f + glyphLayout.height / 2)
                        }
                    })
                    engine.addEntity(goal)
                }
                "wall" -> {
                    // A wall has a body but no DataComponent, so it blocks movement and never
                    // takes part in transfers.
                    val wall = Entity()
                    val bodyDef = BodyDef()
                    bodyDef.type = BodyDef.BodyType.StaticBody
                    bodyDef.position.set(x + w / 2, y + h / 2)
                    val shape = PolygonShape()
                    shape.setAsBox(w / 2, h / 2)
                    val fixtureDef = FixtureDef()
                    fixtureDef.shape = shape
                    fixtureDef.density = 1f
                    fixtureDef.restitution = 0f
                    fixtureDef.friction = 0f
                    val body = physicsSystem.world.createBody(bodyDef)
                    body.createFixture(fixtureDef)
                    shape.dispose()
                    wall.add(BodyComponent(body))
                    body.userData = wall
                    engine.addEntity(wall)
                }
            }
        }
        // Unit scale 1 draws tiles at their pixel size, matching the 32-pixels-per-unit scaling
        // the sprites use.
        val mapRenderer = OrthogonalTiledMapRenderer(map, 1f, renderSystem.stage.batch)
        val mapEntity = Entity()
        // The tiled renderer begins and ends this same batch itself, so the open batch is ended
        // first and begun again afterwards for the sprites that follow.
        mapEntity.add(RenderableComponent { delta, batch ->
            batch.end()
            mapRenderer.setView(renderSystem.camera)
            mapRenderer.render()
            batch.begin()
        })
        engine.addEntity(mapEntity)
    }

    /**
     * Before init, each frame either finishes with onLoad or advances loading by one step; once
     * init is set, only the engine runs.
     */
    override fun render(delta: Float) {
        if (init) {
            engine.update(delta)
        } else {
            if (isLoaded()) {
                onLoad()
            } else {
                TransferenceVoid.assetManager.update()
            }
        }
    }

    /**
     * The render system exists from construction onward, so resize works even before loading
     * completes.
     */
    override fun resize(width: Int, height: Int) {
        val renderSystem: RenderSystem = engine.getSystem(RenderSystem::class.java)
        renderSystem.viewport.update(width, height)
    }
}
