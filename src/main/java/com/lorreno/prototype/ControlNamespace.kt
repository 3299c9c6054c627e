/*
 * Declares three constants, MIX, SIGNAL and DISPLAY, with no fields or behavior.
 */
package com.lorreno.prototype

enum class ControlNamespace { MIX, SIGNAL, DISPLAY }
