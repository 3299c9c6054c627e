/*
 * Names each adjustable effect control and binds it to one Float field of ProcessingSettings.
 * value reads that field, and applying returns a copy of the settings with only that field
 * replaced. Both reach the field through the signal, display, spatial or spectral group, or
 * through the top level for stripes, stripe density and melt. Both methods are when expressions
 * over this enum with no else branch, so a new constant does not compile until both methods map
 * it.
 */
package com.lorreno.prototype

/**
 * key is the name the control has in controls.json, presets and saved recipes. applying stores the
 * value as given: callers snap or range-check it first.
 */
enum class ControlId(val key: String) {
    /**
     * TRACKING through COLOR_STREAKS all live in the signal group.
     */
    TRACKING("tracking"),
    SYNC_LOSS("syncLoss"),
    HEAD_SWITCH("headSwitch"),
    LINE_JITTER("lineJitter"),
    TEAR("tear"),
    TEAR_RAINBOW("tearRainbow"),
    TEAR_POSITION("tearPosition"),
    TEAR_SPREAD("tearSpread"),
    TEAR_DRIFT("tearDrift"),
    CHROMA_SMEAR("chromaSmear"),
    CHROMA_LOSS("chromaLoss"),
    CROSS_COLOR("crossColor"),
    COLOR_DRIVE("colorDrive"),
    PHASE_WARP("phaseWarp"),
    COLOR_PHASE("colorPhase"),
    COLOR_LEAK("colorLeak"),
    INTERFERENCE("interference"),
    INTERFERENCE_FREQUENCY("interferenceFrequency"),
    INTERFERENCE_ANGLE("interferenceAngle"),
    SIGNAL_NOISE("signalNoise"),
    COLOR_STREAKS("colorStreaks"),
    /**
     * CRT_BEAM through BARREL are the only controls in the display group.
     */
    CRT_BEAM("crtBeam"),
    CRT_MASK("crtMask"),
    CRT_GLOW("crtGlow"),
    PERSISTENCE("persistence"),
    BARREL("barrel"),
    /**
     * BLACK_POINT, SIGNAL_CONTRAST and SIGNAL_SOFTNESS come after the display controls in
     * declaration order but are stored in the signal group. The order of entries therefore does
     * not follow the grouping.
     */
    BLACK_POINT("blackPoint"),
    SIGNAL_CONTRAST("signalContrast"),
    SIGNAL_SOFTNESS("signalSoftness"),
    /**
     * Keys are written out, not derived from the constant names. This one is "radialRGB", while a
     * lower-camel form of RADIAL_RGB would give "radialRgb", so controls must be looked up by the
     * exact key string.
     */
    RADIAL_RGB("radialRGB"),
    RAINBOW("rainbow"),
    RAINBOW_RADIUS("rainbowRadius"),
    RAINBOW_SPREAD("rainbowSpread"),
    /**
     * DISPERSION through ECHO_TRAIN, and SPECTRAL_GAIN through ORIGINAL_BLEND, live in the
     * spectral group.
     */
    DISPERSION("dispersion"),
    CODEC_QUALITY("codecQuality"),
    DISPLACEMENT("displacement"),
    BEND_SHAPE("bendShape"),
    SCATTER("scatter"),
    SCATTER_DETAIL("scatterDetail"),
    COMB("comb"),
    COMB_SPACING("combSpacing"),
    ECHO_TRAIN("echoTrain"),
    /**
     * STRIPES, STRIPE_DENSITY and MELT are fields of ProcessingSettings itself, not of a group.
     */
    STRIPES("stripes"),
    STRIPE_DENSITY("stripeDensity"),
    MELT("melt"),
    SPECTRAL_GAIN("spectralGain"),
    FREQUENCY("frequency"),
    BANDWIDTH("bandwidth"),
    ORIGINAL_BLEND("originalBlend");

    /**
     * with(settings) makes the settings the receiver, so a plain this would mean the settings.
     * this@ControlId names the enum constant as the when subject, while group fields such as
     * signal resolve on the settings.
     */
    fun value(settings: ProcessingSettings): Float = with(settings) {
        when (this@ControlId) {
            TRACKING -> signal.tracking
            SYNC_LOSS -> signal.syncLoss
            HEAD_SWITCH -> signal.headSwitch
            LINE_JITTER -> signal.lineJitter
            TEAR -> signal.tear
            TEAR_RAINBOW -> signal.tearRainbow
            TEAR_POSITION -> signal.tearPosition
            TEAR_SPREAD -> signal.tearSpread
            TEAR_DRIFT -> signal.tearDrift
            CHROMA_SMEAR -> signal.chromaSmear
            CHROMA_LOSS -> signal.chromaLoss
            CROSS_COLOR -> signal.crossColor
            COLOR_DRIVE -> signal.colorDrive
            PHASE_WARP -> signal.phaseWarp
            COLOR_PHASE -> signal.colorPhase
            COLOR_LEAK -> signal.colorLeak
            INTERFERENCE -> signal.interference
            INTERFERENCE_FREQUENCY -> signal.interferenceFrequency
            INTERFERENCE_ANGLE -> signal.interferenceAngle
            SIGNAL_NOISE -> signal.signalNoise
            COLOR_STREAKS -> signal.colorStreaks
            CRT_BEAM -> display.crtBeam
            CRT_MASK -> display.crtMask
            CRT_GLOW -> display.crtGlow
            PERSISTENCE -> display.persistence
            BARREL -> display.barrel
            BLACK_POINT -> signal.blackPoint
            SIGNAL_CONTRAST -> signal.signalContrast
            SIGNAL_SOFTNESS -> signal.signalSoftness
            RADIAL_RGB -> spatial.radialRGB
            RAINBOW -> spatial.rainbow
            RAINBOW_RADIUS -> spatial.rainbowRadius
            RAINBOW_SPREAD -> spatial.rainbowSpread
            DISPERSION -> spectral.dispersion
            CODEC_QUALITY -> spectral.codecQuality
            DISPLACEMENT -> spectral.displacement
            BEND_SHAPE -> spectral.bendShape
            SCATTER -> spectral.scatter
            SCATTER_DETAIL -> spectral.scatterDetail
            COMB -> spectral.comb
            COMB_SPACING -> spectral.combSpacing
            ECHO_TRAIN -> spectral.echoTrain
            STRIPES -> stripes
            STRIPE_DENSITY -> stripeDensity
            MELT -> melt
            SPECTRAL_GAIN -> spectral.spectralGain
            FREQUENCY -> spectral.frequency
            BANDWIDTH -> spectral.bandwidth
            ORIGINAL_BLEND -> spectral.originalBlend
        }
    }

    /**
     * Each branch copies the group it touches and then the settings around it, so one call changes
     * exactly one field and does not modify the input. For example, TEAR.applying(s, 0.4f) gives s
     * with signal.tear set to 0.4 and every other field equal, and TEAR.value on that result
     * returns 0.4. Data class copy is shallow, so the untouched groups are the same objects as in
     * s.
     */
    fun applying(settings: ProcessingSettings, value: Float): ProcessingSettings = with(settings) {
        when (this@ControlId) {
            TRACKING -> copy(signal = signal.copy(tracking = value))
            SYNC_LOSS -> copy(signal = signal.copy(syncLoss = value))
            HEAD_SWITCH -> copy(signal = signal.copy(headSwitch = value))
            LINE_JITTER -> copy(signal = signal.copy(lineJitter = value))
            TEAR -> copy(signal = signal.copy(tear = value))
            TEAR_RAINBOW -> copy(signal = signal.copy(tearRainbow = value))
            TEAR_POSITION -> copy(signal = signal.copy(tearPosition = value))
            TEAR_SPREAD -> copy(signal = signal.copy(tearSpread = value))
            TEAR_DRIFT -> copy(signal = signal.copy(tearDrift = value))
            CHROMA_SMEAR -> copy(signal = signal.copy(chromaSmear = value))
            CHROMA_LOSS -> copy(signal = signal.copy(chromaLoss = value))
            CROSS_COLOR -> copy(signal = signal.copy(crossColor = value))
            COLOR_DRIVE -> copy(signal = signal.copy(colorDrive = value))
            PHASE_WARP -> copy(signal = signal.copy(phaseWarp = value))
            COLOR_PHASE -> copy(signal = signal.copy(colorPhase = value))
            COLOR_LEAK -> copy(signal = signal.copy(colorLeak = value))
            INTERFERENCE -> copy(signal = signal.copy(interference = value))
            INTERFERENCE_FREQUENCY -> copy(signal = signal.copy(interferenceFrequency = value))
            INTERFERENCE_ANGLE -> copy(signal = signal.copy(interferenceAngle = value))
            SIGNAL_NOISE -> copy(signal = signal.copy(signalNoise = value))
            COLOR_STREAKS -> copy(signal = signal.copy(colorStreaks = value))
            CRT_BEAM -> copy(display = display.copy(crtBeam = value))
            CRT_MASK -> copy(display = display.copy(crtMask = value))
            CRT_GLOW -> copy(display = display.copy(crtGlow = value))
            PERSISTENCE -> copy(display = display.copy(persistence = value))
            BARREL -> copy(display = display.copy(barrel = value))
            BLACK_POINT -> copy(signal = signal.copy(blackPoint = value))
            SIGNAL_CONTRAST -> copy(signal = signal.copy(signalContrast = value))
            SIGNAL_SOFTNESS -> copy(signal = signal.copy(signalSoftness = value))
            RADIAL_RGB -> copy(spatial = spatial.copy(radialRGB = value))
            RAINBOW -> copy(spatial = spatial.copy(rainbow = value))
            RAINBOW_RADIUS -> copy(spatial = spatial.copy(rainbowRadius = value))
            RAINBOW_SPREAD -> copy(spatial = spatial.copy(rainbowSpread = value))
            DISPERSION -> copy(spectral = spectral.copy(dispersion = value))
            CODEC_QUALITY -> copy(spectral = spectral.copy(codecQuality = value))
            DISPLACEMENT -> copy(spectral = spectral.copy(displacement = value))
            BEND_SHAPE -> copy(spectral = spectral.copy(bendShape = value))
            SCATTER -> copy(spectral = spectral.copy(scatter = value))
            SCATTER_DETAIL -> copy(spectral = spectral.copy(scatterDetail = value))
            COMB -> copy(spectral = spectral.copy(comb = value))
            COMB_SPACING -> copy(spectral = spectral.copy(combSpacing = value))
            ECHO_TRAIN -> copy(spectral = spectral.copy(echoTrain = value))
            // Top-level fields need only a single copy, with no nested group copy.
            STRIPES -> copy(stripes = value)
            STRIPE_DENSITY -> copy(stripeDensity = value)
            MELT -> copy(melt = value)
            // SPECTRAL_GAIN goes back to the spectral group after the top-level fields, in the
            // same order as the declarations above.
            SPECTRAL_GAIN -> copy(spectral = spectral.copy(spectralGain = value))
            FREQUENCY -> copy(spectral = spectral.copy(frequency = value))
            BANDWIDTH -> copy(spectral = spectral.copy(bandwidth = value))
            ORIGINAL_BLEND -> copy(spectral = spectral.copy(originalBlend = value))
        }
    }
}
