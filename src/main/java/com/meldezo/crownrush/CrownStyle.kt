/*
 * Describes a crown skin: id, display name, price and three colour shades.
 */
package com.meldezo.crownrush

data class CrownStyle(val id: String, val name: String, val price: Int, val hi: Int, val mid: Int, val lo: Int)
