/*
 * Ashley component holding a mutable integer target.
 */
package uk.co.sytevia.transferencevoid.component

import com.badlogic.ashley.core.Component

class GoalComponent(var target: Int) : Component
