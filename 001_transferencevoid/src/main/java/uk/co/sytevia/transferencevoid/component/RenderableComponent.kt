/*
 * Ashley component that stores a draw callback taking a Float and a Batch.
 */
package uk.co.sytevia.transferencevoid.component

import com.badlogic.ashley.core.Component
import com.badlogic.gdx.graphics.g2d.Batch

class RenderableComponent(val renderFunction: (Float, Batch) -> Unit) : Component
