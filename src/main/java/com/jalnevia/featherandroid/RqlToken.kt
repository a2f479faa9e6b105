/*
 * Pairs a token's kind with the exact source text it covered.
 */
package com.jalnevia.featherandroid

internal data class RqlToken(
    val kind: TokenKind,
    val text: String,
)
