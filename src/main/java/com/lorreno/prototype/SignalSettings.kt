/*
 * Holds one immutable set of float signal settings, mostly defaulting to zero, and derives flags
 * for which effect groups are active. hasEffect combines the group flags, and transmissionValues
 * packs ten fields in a fixed order.
 */
package com.lorreno.prototype

data class SignalSettings(
    val tracking: Float = 0f,
    val syncLoss: Float = 0f,
    val headSwitch: Float = 0f,
    val chromaSmear: Float = 0f,
    val chromaLoss: Float = 0f,
    val crossColor: Float = 0f,
    val interference: Float = 0f,
    val interferenceFrequency: Float = 0f,
    val interferenceAngle: Float = 0f,
    val signalNoise: Float = 0f,
    val colorDrive: Float = 0f,
    val phaseWarp: Float = 0f,
    val colorPhase: Float = 0f,
    val colorLeak: Float = 0f,
    val lineJitter: Float = 0f,
    val colorStreaks: Float = 0f,
    val tear: Float = 0f,
    val tearRainbow: Float = 0f,
    val tearPosition: Float = 0.65f,
    val tearSpread: Float = 0.12f,
    val tearDrift: Float = 0f,
    val blackPoint: Float = 0f,
    val signalContrast: Float = 0f,
    val signalSoftness: Float = 0f
) {
    /**
     * chromaLoss counts here only when positive, unlike in hasTransmission, and settings such as
     * chromaSmear, colorDrive and the tear placement values never set this flag.
     */
    val hasAnimation: Boolean
        get() = tracking != 0f ||
            syncLoss != 0f ||
            headSwitch != 0f ||
            interference != 0f ||
            signalNoise != 0f ||
            crossColor != 0f ||
            chromaLoss > 0f ||
            phaseWarp != 0f ||
            lineJitter != 0f ||
            colorStreaks != 0f ||
            tear != 0f

    /**
     * interferenceFrequency and interferenceAngle are left out, so on their own they never make
     * this true, although transmissionValues carries them.
     */
    val hasTransmission: Boolean
        get() = tracking != 0f ||
            syncLoss != 0f ||
            headSwitch != 0f ||
            chromaSmear != 0f ||
            chromaLoss != 0f ||
            crossColor != 0f ||
            interference != 0f ||
            signalNoise != 0f

    val hasDamage: Boolean
        get() = colorDrive != 0f ||
            phaseWarp != 0f ||
            colorPhase != 0f ||
            colorLeak != 0f ||
            lineJitter != 0f ||
            colorStreaks != 0f ||
            tear != 0f

    val hasGrade: Boolean
        get() = blackPoint != 0f || signalContrast != 0f

    /**
     * No flag checks tearRainbow, tearPosition, tearSpread or tearDrift, so with tear at zero they
     * leave this false.
     */
    val hasEffect: Boolean
        get() = hasTransmission || hasDamage || hasGrade || signalSoftness != 0f

    /**
     * Index 0 is tracking, 7 and 8 are interference frequency and angle, and 9 is signalNoise;
     * readers depend on this order.
     */
    fun transmissionValues(): FloatArray = floatArrayOf(
        tracking,
        syncLoss,
        headSwitch,
        chromaSmear,
        chromaLoss,
        crossColor,
        interference,
        interferenceFrequency,
        interferenceAngle,
        signalNoise
    )
}
