/*
 * Rewrites quote HTML before WebView printing: it tags the ltr root div with a root class and puts
 * a small print stylesheet before the closing head tag. Both steps check for earlier output, so
 * running it twice leaves the HTML unchanged.
 */
package com.welbelix.solsaza.delivery

/**
 * Adjusts quote HTML for the WebView print-to-PDF path.
 */
object PdfHtmlSharpness {
    private const val ROOT_CLASS = "n78-doc-root"

    fun prepareForWebViewPrint(html: String): String {
        var out = html
        if (!out.contains("class=\"$ROOT_CLASS\"")) {
            // replace changes every matching div, so each ltr div gets the root class.
            out = out.replace("""<div dir="ltr">""", """<div class="$ROOT_CLASS" dir="ltr">""")
        }
        val style = """<style type="text/css">.$ROOT_CLASS{overflow:visible;}""" +
            """html{-webkit-font-smoothing:antialiased;text-rendering:geometricPrecision;}""" +
            """body{overflow:visible;}""" +
            """table,td,th{border-collapse:collapse;}""" +
            """img.n78-doc-logo{image-rendering:auto;}</style>"""
        if (!out.contains(".$ROOT_CLASS{overflow:visible")) {
            // Only the first closing head tag is used; HTML with no head tag comes back without
            // the style.
            out = out.replaceFirst("</head>", style + "</head>")
        }
        return out
    }
}
