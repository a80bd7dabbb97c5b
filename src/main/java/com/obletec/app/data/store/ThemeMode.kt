/*
 * Theme choices are stored by name; a missing or unknown name reads as SYSTEM.
 */
package com.obletec.app.data.store

enum class ThemeMode { SYSTEM, LIGHT, DARK }
