/*
 * Names two note security levels: public docs and internal only.
 */
package com.solsaza.logic

enum class NoteSecurity { PUBLIC_DOCS, INTERNAL_ONLY }
