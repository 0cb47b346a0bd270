/*
 * Pairs a string key with a nullable value of any type.
 */
package com.mitador.spectre.storage

data class MapEntry(
    val key: String,
    val `value`: Any?
)
