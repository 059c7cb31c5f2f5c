/*
 * Ashley component with fixed x and y coordinates and a spawn count starting at zero.
 */
package uk.co.sytevia.transferencevoid.component

import com.badlogic.ashley.core.Component

class SpawnComponent(val x: Float, val y: Float, var spawns: Int = 0) : Component
