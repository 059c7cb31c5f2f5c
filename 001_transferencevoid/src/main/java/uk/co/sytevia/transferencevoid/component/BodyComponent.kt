/*
 * Ashley component that attaches a Box2D physics body to an entity.
 */
package uk.co.sytevia.transferencevoid.component

import com.badlogic.ashley.core.Component
import com.badlogic.gdx.physics.box2d.Body

class BodyComponent(val body: Body) : Component
