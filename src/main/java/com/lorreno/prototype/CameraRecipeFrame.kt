/*
 * Pairs a sampled recipe with its flow id, null when no flow ran.
 */
package com.lorreno.prototype

internal data class CameraRecipeFrame(val recipe: EffectiveRecipe, val flowId: Long?)
