/*
 * Being an IllegalArgumentException, this reaches any handler that catches argument errors.
 */
package com.jalnevia.featherandroid

internal class UnknownColumnException(message: String) : IllegalArgumentException(message)
