/*
 * Kinds of token the tokenizer assigns. EOF appears once, after all other tokens.
 */
package com.jalnevia.featherandroid

internal enum class TokenKind {
    COMMA,
    EOF,
    EQUAL,
    LPAREN,
    NUMBER,
    PLACEHOLDER,
    RPAREN,
    SEMICOLON,
    STAR,
    WORD,
}
