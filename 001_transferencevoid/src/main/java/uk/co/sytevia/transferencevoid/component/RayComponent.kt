package uk.co.sytevia.transferencevoid.component

import com.badlogic.ashley.core.Component

/**
 * Where a ray was fired from, in pixels, and its angle in radians; fixed for the ray's short life.
 */
class RayComponent(val x: Float, val y: Float, val angle: Float) : Component
