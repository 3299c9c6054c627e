/*
 * Names the editor's three modes of choosing processing settings.
 */
package com.lorreno.prototype

enum class EditorMode { RANDOM, PRESETS, CUSTOM }
