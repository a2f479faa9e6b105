/*
 * Extends IllegalArgumentException, so handlers catching that type also catch this.
 */
package com.jalnevia.featherandroid

internal class SchemaMismatchException(message: String) : IllegalArgumentException(message)
