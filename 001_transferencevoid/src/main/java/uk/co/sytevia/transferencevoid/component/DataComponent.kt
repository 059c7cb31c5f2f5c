/*
 * Ashley component holding a mutable integer that defaults to zero.
 */
package uk.co.sytevia.transferencevoid.component

import com.badlogic.ashley.core.Component

class DataComponent(var data: Int = 0) : Component
