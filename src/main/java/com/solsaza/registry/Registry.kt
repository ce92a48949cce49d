package com.solsaza.registry

object Registry {
    /**
     * Long so the 0xFF alpha prefix fits; as an Int it would overflow.
     */
    object Colors {
        /** Dark navy used for action surfaces. */
        const val ActionSurface: Long = 0xFF0F172A
    }
}
