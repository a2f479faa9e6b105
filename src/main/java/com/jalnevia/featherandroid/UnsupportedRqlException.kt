package com.jalnevia.featherandroid

/**
 * Thrown when a statement or token is outside Android Feather's supported local RQL.
 */
internal class UnsupportedRqlException(message: String) : IllegalArgumentException(message)
