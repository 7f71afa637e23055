/*
 * Pairing status with its subscription URL, empty when none was returned.
 */
package com.example.jarvice.tv

data class TvPairStatus(
    val status: String,
    val subscriptionUrl: String,
)
