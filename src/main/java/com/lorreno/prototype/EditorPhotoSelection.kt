/*
 * Counts readers per selected value. begin admits a value only when it is not already selected.
 * After deselected it can begin again, raising its count. finish returns true only for the last
 * reader, clearing both records.
 */
package com.lorreno.prototype

internal class EditorPhotoSelection<T> {
    private val selected = mutableSetOf<T>()
    private val readers = mutableMapOf<T, Int>()

    fun begin(value: T): Boolean {
        if (!selected.add(value)) {
            return false
        }
        readers[value] = (readers[value] ?: 0) + 1
        return true
    }

    fun deselected(values: List<T>) {
        selected.removeAll(values.toSet())
    }

    fun finish(value: T): Boolean {
        // Returns false when the value has no readers.
        val count = readers[value] ?: return false
        if (count > 1) {
            readers[value] = count - 1
            return false
        }

        readers.remove(value)
        selected.remove(value)
        return true
    }
}
