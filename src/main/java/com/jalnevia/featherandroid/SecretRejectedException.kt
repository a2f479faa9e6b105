/*
 * Subclass of IllegalArgumentException, so catching IllegalArgumentException also catches this
 * rejection.
 */
package com.jalnevia.featherandroid

internal class SecretRejectedException(message: String) : IllegalArgumentException(message)
