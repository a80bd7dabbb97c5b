/*
 * Glow choices are stored by name; a missing or unknown name reads as CORAL.
 */
package com.obletec.app.data.store

enum class Glow { CORAL, LAVENDER, MINT, OFF }
