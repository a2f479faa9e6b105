/*
 * Splits a query into RqlToken values in one left-to-right pass, skipping whitespace. Single
 * characters become punctuation or placeholder tokens, and runs of digits become NUMBER. A letter,
 * underscore or quote mark starts a WORD token. An EOF token is appended at the end, and the
 * parser relies on it to stop. Any other character fails with UnsupportedRqlException.
 */
package com.jalnevia.featherandroid

internal class RqlTokenizer(private val query: String) {
    fun tokenize(): List<RqlToken> {
        val tokens = ArrayList<RqlToken>()
        var index = 0
        while (index < query.length) {
            val current = query[index]
            when {
                current.isWhitespace() -> index += 1
                current == '(' -> {
                    tokens += RqlToken(TokenKind.LPAREN, current.toString())
                    index += 1
                }
                current == ')' -> {
                    tokens += RqlToken(TokenKind.RPAREN, current.toString())
                    index += 1
                }
                current == ',' -> {
                    tokens += RqlToken(TokenKind.COMMA, current.toString())
                    index += 1
                }
                current == '=' -> {
                    tokens += RqlToken(TokenKind.EQUAL, current.toString())
                    index += 1
                }
                current == '*' -> {
                    tokens += RqlToken(TokenKind.STAR, current.toString())
                    index += 1
                }
                current == ';' -> {
                    tokens += RqlToken(TokenKind.SEMICOLON, current.toString())
                    index += 1
                }
                current == '?' -> {
                    tokens += RqlToken(TokenKind.PLACEHOLDER, current.toString())
                    index += 1
                }
                // Takes digits only, with no sign or decimal point. Because words cannot start
                // with a digit, "12abc" yields NUMBER "12" and then WORD "abc".
                current.isDigit() -> {
                    val start = index
                    index += 1
                    while (index < query.length && query[index].isDigit()) {
                        index += 1
                    }
                    tokens += RqlToken(TokenKind.NUMBER, query.substring(start, index))
                }
                current.isLetter() || current == '_' || current == '`' || current == '"' -> {
                    val start = index
                    // A quoted name runs to the next matching mark with no escaping. The token
                    // keeps both quotes and any spaces, so `my col` stays exactly as written.
                    if (current == '`' || current == '"') {
                        index += 1
                        while (index < query.length && query[index] != current) {
                            index += 1
                        }
                        // Reaching the end before the closing mark fails rather than producing a
                        // partial token.
                        require(index < query.length) { "Unclosed quoted identifier" }
                        index += 1
                    } else {
                        index += 1
                        // A bare word ends at the first character that is not a letter, digit or
                        // underscore. For example, "a.b" stops at the dot, which then fails as an
                        // unsupported token.
                        while (index < query.length && (query[index].isLetterOrDigit() || query[index] == '_')) {
                            index += 1
                        }
                    }
                    tokens += RqlToken(TokenKind.WORD, query.substring(start, index))
                }
                else -> throw UnsupportedRqlException("Unsupported Android Feather RQL token '$current'")
            }
        }
        // An empty or whitespace-only query yields only this token, which parse rejects as an
        // unsupported statement.
        tokens += RqlToken(TokenKind.EOF, "")
        return tokens
    }
}
