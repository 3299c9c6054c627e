/*
 * Holds fixed Compose content blocks that each draw one Text label, stored as top-level vals so
 * every block is created once and the same instance is reused on each recomposition. All but one
 * take a RowScope receiver, so they fit content slots that run inside a row.
 */
package com.lorreno.prototype

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val contactSupportLambda: @Composable RowScope.() -> Unit = { Text("Contact support") }

internal val githubIssuesLambda: @Composable RowScope.() -> Unit = { Text("GitHub issues") }

internal val privacyPolicyLambda: @Composable RowScope.() -> Unit = { Text("Privacy Policy") }

internal val impressumLambda: @Composable RowScope.() -> Unit = { Text("Impressum") }

internal val iconCreditsLambda: @Composable RowScope.() -> Unit = { Text("Icon credits") }

internal val tapeFontLambda: @Composable RowScope.() -> Unit = { Text("Tape font \u00b7 IBM Plex Mono") }

internal val signalProcessingLicenseLambda: @Composable RowScope.() -> Unit = { Text("Signal processing license") }

internal val websitePrivacyPolicyLambda: @Composable RowScope.() -> Unit = { Text("Website privacy policy") }

/**
 * This block has no RowScope receiver, so it fits slots that take a plain composable.
 */
internal val cannotOpenEmailLambda: @Composable () -> Unit = { Text("Cannot open email") }

internal val copyAddressLambda: @Composable RowScope.() -> Unit = { Text("Copy address") }

internal val okLambda: @Composable RowScope.() -> Unit = { Text("OK") }

internal val websiteAndDownloadsLambda: @Composable RowScope.() -> Unit = { Text("Website & downloads") }
