/*
 * Keeps a fixed table of US state codes and names, re-sorted by name when the object is
 * initialized, so list order stays alphabetical whatever order the literals are written in.
 * displayLabel turns a code into a readable label by scanning that list.
 */
package com.solsaza.logic.address

/** Fifty states plus District of Columbia. */
object UsStateCodes {
    /**
     * Every listed code is two upper-case letters, which displayLabel relies on when it
     * upper-cases its input before comparing.
     */
    data class Entry(val code: String, val name: String)

    /** Sorted by [name]. */
    val sortedByName: List<Entry> = listOf(
        Entry("AL", "Alabama"),
        Entry("AK", "Alaska"),
        Entry("AZ", "Arizona"),
        Entry("AR", "Arkansas"),
        Entry("CA", "California"),
        Entry("CO", "Colorado"),
        Entry("CT", "Connecticut"),
        Entry("DE", "Delaware"),
        Entry("DC", "District of Columbia"),
        Entry("FL", "Florida"),
        Entry("GA", "Georgia"),
        Entry("HI", "Hawaii"),
        Entry("ID", "Idaho"),
        Entry("IL", "Illinois"),
        Entry("IN", "Indiana"),
        Entry("IA", "Iowa"),
        Entry("KS", "Kansas"),
        Entry("KY", "Kentucky"),
        Entry("LA", "Louisiana"),
        Entry("ME", "Maine"),
        Entry("MD", "Maryland"),
        Entry("MA", "Massachusetts"),
        Entry("MI", "Michigan"),
        Entry("MN", "Minnesota"),
        Entry("MS", "Mississippi"),
        Entry("MO", "Missouri"),
        Entry("MT", "Montana"),
        Entry("NE", "Nebraska"),
        Entry("NV", "Nevada"),
        Entry("NH", "New Hampshire"),
        Entry("NJ", "New Jersey"),
        Entry("NM", "New Mexico"),
        Entry("NY", "New York"),
        Entry("NC", "North Carolina"),
        Entry("ND", "North Dakota"),
        Entry("OH", "Ohio"),
        Entry("OK", "Oklahoma"),
        Entry("OR", "Oregon"),
        Entry("PA", "Pennsylvania"),
        Entry("RI", "Rhode Island"),
        Entry("SC", "South Carolina"),
        Entry("SD", "South Dakota"),
        Entry("TN", "Tennessee"),
        Entry("TX", "Texas"),
        Entry("UT", "Utah"),
        Entry("VT", "Vermont"),
        Entry("VA", "Virginia"),
        Entry("WA", "Washington"),
        Entry("WV", "West Virginia"),
        Entry("WI", "Wisconsin"),
        Entry("WY", "Wyoming"),
    ).sortedBy { it.name }

    fun displayLabel(code: String): String {
        // Trimming and upper-casing lets " ny " match the stored "NY".
        val c = code.trim().uppercase()
        if (c.isEmpty()) return ""
        // Linear scan that matches on code only, so a full name such as "Texas" finds nothing and
        // falls through as "TEXAS".
        val e = sortedByName.firstOrNull { it.code == c }
        // For example, "ca" gives "California (CA)", while an unknown "xx" comes back as "XX".
        return if (e != null) "${e.name} (${e.code})" else c
    }
}
