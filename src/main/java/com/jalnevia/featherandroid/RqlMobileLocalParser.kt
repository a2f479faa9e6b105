/*
 * Turns one query string into an RqlCommand by recursive descent over the tokens from
 * RqlTokenizer. The constructor tokenizes eagerly. A single cursor, index, is advanced only by
 * match, matchKeyword and expect, so each parse helper consumes its clause in order and leaves the
 * cursor on the next one. Malformed input fails with IllegalArgumentException, and an unknown
 * leading keyword fails with UnsupportedRqlException.
 */
package com.jalnevia.featherandroid

internal class RqlMobileLocalParser(query: String) {
    private val tokens = RqlTokenizer(query).tokenize()
    /**
     * Position in tokens. It is never reset, so parse is meant to run once per instance.
     */
    private var index = 0

    fun parse(): RqlCommand {
        // The first keyword picks the statement and is compared without regard to case, so
        // "select" works as well as "SELECT".
        val command = when {
            matchKeyword("CREATE") -> parseCreate()
            matchKeyword("INSERT") -> parseInsert()
            matchKeyword("SELECT") -> parseSelect()
            matchKeyword("DELETE") -> parseDelete()
            else -> throw UnsupportedRqlException("Unsupported Android Feather RQL statement")
        }
        // Only semicolons may follow the statement. Anything else before the EOF token, such as a
        // second statement, is rejected.
        consumeOptionalSemicolon()
        expect(TokenKind.EOF, "Unexpected trailing tokens")
        return command
    }

    private fun parseCreate(): RqlCommand.Create {
        expectKeyword("TABLE")
        // IF NOT EXISTS is accepted but is not recorded in the command.
        if (matchKeyword("IF")) {
            expectKeyword("NOT")
            expectKeyword("EXISTS")
        }
        val table = parseIdentifier("table")
        expect(TokenKind.LPAREN, "CREATE TABLE requires a column list")
        val columns = parseIdentifierList("column")
        expect(TokenKind.RPAREN, "CREATE TABLE column list is not closed")
        require(columns.isNotEmpty()) { "CREATE TABLE requires at least one column" }
        return RqlCommand.Create(table, columns)
    }

    private fun parseInsert(): RqlCommand.Insert {
        expectKeyword("INTO")
        val table = parseIdentifier("table")
        expect(TokenKind.LPAREN, "INSERT requires a column list")
        val columns = parseIdentifierList("column")
        expect(TokenKind.RPAREN, "INSERT column list is not closed")
        expectKeyword("VALUES")
        expect(TokenKind.LPAREN, "INSERT requires a VALUES placeholder list")
        // Only ? placeholders are allowed, so literal values cannot appear in VALUES, and each
        // list entry is the text "?".
        val placeholders = parsePlaceholderList()
        expect(TokenKind.RPAREN, "INSERT VALUES list is not closed")
        return RqlCommand.Insert(table, columns, placeholders)
    }

    private fun parseSelect(): RqlCommand.Select {
        // A leading * yields null columns, meaning all columns. Otherwise a comma-separated list
        // is required.
        val columns = if (match(TokenKind.STAR)) {
            null
        } else {
            parseIdentifierList("column")
        }
        expectKeyword("FROM")
        val table = parseIdentifier("table")
        var whereColumn: String? = null
        if (matchKeyword("WHERE")) {
            // Only the column name is kept. The compared value is a placeholder that the caller
            // binds.
            whereColumn = parseIdentifier("whereColumn")
            expect(TokenKind.EQUAL, "SELECT WHERE only supports equality")
            expect(TokenKind.PLACEHOLDER, "SELECT WHERE requires a bound placeholder")
        }
        var limit: Int? = null
        if (matchKeyword("LIMIT")) {
            val limitToken = expect(TokenKind.NUMBER, "SELECT LIMIT requires a number")
            // toIntOrNull returns null for values beyond the Int range. For example, LIMIT 10
            // gives 10, but LIMIT 3000000000 is rejected here.
            limit = limitToken.text.toIntOrNull()?.takeIf { it >= 0 }
                ?: throw IllegalArgumentException("SELECT LIMIT requires a non-negative number")
        }
        return RqlCommand.Select(table, columns, whereColumn, limit)
    }

    private fun parseDelete(): RqlCommand.Delete {
        expectKeyword("FROM")
        val table = parseIdentifier("table")
        // Unlike in SELECT, WHERE is mandatory here, so every DELETE filters on exactly one
        // column.
        expectKeyword("WHERE")
        val whereColumn = parseIdentifier("whereColumn")
        expect(TokenKind.EQUAL, "DELETE WHERE only supports equality")
        expect(TokenKind.PLACEHOLDER, "DELETE WHERE requires a bound placeholder")
        return RqlCommand.Delete(table, whereColumn)
    }

    /**
     * Requires at least one identifier. A trailing comma, as in "(a,)", makes the next
     * parseIdentifier fail.
     */
    private fun parseIdentifierList(fieldName: String): MutableList<String> {
        val values = mutableListOf(parseIdentifier(fieldName))
        while (match(TokenKind.COMMA)) {
            values += parseIdentifier(fieldName)
        }
        return values
    }

    private fun parsePlaceholderList(): MutableList<String> {
        val values = mutableListOf(expect(TokenKind.PLACEHOLDER, "Expected bound placeholder").text)
        while (match(TokenKind.COMMA)) {
            values += expect(TokenKind.PLACEHOLDER, "Expected bound placeholder").text
        }
        return values
    }

    /**
     * Quoted names are WORD tokens too. The raw text, quotes included, goes to
     * FeatherAndroidStore.normalizeIdentifier together with fieldName.
     */
    private fun parseIdentifier(fieldName: String): String {
        val token = expect(TokenKind.WORD, "Expected Android Feather $fieldName")
        return FeatherAndroidStore.normalizeIdentifier(token.text, fieldName)
    }

    private fun consumeOptionalSemicolon() {
        // Loops so that several semicolons in a row, such as ";;", are all skipped.
        while (match(TokenKind.SEMICOLON)) {
            Unit
        }
    }

    /**
     * Advances only on a match, so callers can try keywords in turn without backtracking.
     */
    private fun matchKeyword(keyword: String): Boolean {
        val token = peek()
        if (token.kind == TokenKind.WORD && token.text.equals(keyword, ignoreCase = true)) {
            index += 1
            return true
        }
        return false
    }

    private fun expectKeyword(keyword: String) {
        require(matchKeyword(keyword)) { "Expected $keyword" }
    }

    private fun match(kind: TokenKind): Boolean {
        if (peek().kind == kind) {
            index += 1
            return true
        }
        return false
    }

    private fun expect(kind: TokenKind, message: String): RqlToken {
        val token = peek()
        if (token.kind != kind) {
            throw IllegalArgumentException(message)
        }
        index += 1
        return token
    }

    /**
     * Stays in bounds because the token list ends with EOF, and nothing except the final expect in
     * parse consumes it.
     */
    private fun peek(): RqlToken = tokens[index]
}
