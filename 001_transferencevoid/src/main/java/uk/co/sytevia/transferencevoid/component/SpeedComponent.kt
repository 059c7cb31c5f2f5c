/*
 * Ashley component holding a mutable float speed.
 */
package uk.co.sytevia.transferencevoid.component

import com.badlogic.ashley.core.Component

class SpeedComponent(var speed: Float) : Component
