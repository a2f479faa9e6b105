/*
 * Inherits from IllegalArgumentException, so generic argument-error handlers receive it too.
 */
package com.jalnevia.featherandroid

internal class UnknownTableException(message: String) : IllegalArgumentException(message)
