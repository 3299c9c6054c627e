/*
 * Names three library states: connecting, ready and unavailable.
 */
package com.lorreno.prototype

internal enum class LibraryStatus {
    CONNECTING,
    READY,
    UNAVAILABLE
}
