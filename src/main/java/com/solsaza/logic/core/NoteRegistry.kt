/*
 * Keeps one public and one private note per id in memory; saving again replaces both, and unknown
 * ids read as empty strings.
 */
package com.solsaza.logic.core

class NoteRegistry {
    /**
     * The pair's first is the public note and its second the private one.
     */
    private val clientNotes = mutableMapOf<String, Pair<String, String>>()
    var isBusinessNoteLocked = true

    fun save(id: String, `public`: String, `private`: String) {
        clientNotes[id] = Pair(`public`, `private`)
    }

    fun getPublic(id: String) = clientNotes[id]?.first ?: ""

    fun getPrivate(id: String) = clientNotes[id]?.second ?: ""
}
