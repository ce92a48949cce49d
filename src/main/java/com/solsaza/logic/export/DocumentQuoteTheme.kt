package com.solsaza.logic.export

object DocumentQuoteTheme {

    /** Table header color. */
    const val TABLE_HEADER_BLUE_HEX = "#283593"

    /** Class applied to the embedded logo on HTML documents. */
    const val LOGO_IMG_CLASS = "n78-doc-logo"

    /** Fine-print block kept together across page breaks. */
    const val FINE_PRINT_CLASS = "n78-doc-fine-print"

    internal const val DOCUMENT_BODY_MAX_WIDTH_PX = 800

    /** Gap above the logo block (CSS px). */
    val LOGO_CONTAINER_MARGIN_TOP_HTML_PX: Int = 28

    /** Gap below the logo block (CSS px). */
    val LOGO_CONTAINER_MARGIN_BOTTOM_HTML_PX: Int = 11

    /** Top/bottom margin around the logo in dp. */
    const val LOGO_CONTAINER_MARGIN_TOP_DP = 13
    const val LOGO_CONTAINER_MARGIN_BOTTOM_DP = 5

    /** Top spacing of the document header. */
    const val DOCUMENT_HEADER_TOP_SPACING_DP = 4
    val DOCUMENT_HEADER_TOP_SPACING_HTML_PX: Int = 8

    /** Top spacing of the document title. */
    const val DOCUMENT_TITLE_TOP_SPACING_DP = 12
    const val DOCUMENT_TITLE_TOP_SPACING_HTML_PX = 26

    private const val BILL_TO_SECTION_TOP_PADDING_BASE_HTML_PX = 20

    /** Top padding of the Bill To section (CSS px), never negative. */
    val BILL_TO_SECTION_TOP_PADDING_HTML_PX: Int = maxOf(0, BILL_TO_SECTION_TOP_PADDING_BASE_HTML_PX - 13)

    const val BILL_TO_SECTION_PULL_UP_DP: Int = 15

    /** Top offset of the document details block. */
    const val DOC_DETAILS_TOP_OFFSET_DP = 4
    val DOC_DETAILS_TOP_OFFSET_HTML_PX: Int = 8

    /** Max logo box width in HTML exports. */
    const val LOGO_MAX_WIDTH_PX = 420
    /** Logo box height (CSS px). */
    const val LOGO_MAX_HEIGHT_PX = 100

    const val LOGO_MAX_HEIGHT_DP = 100

    /** Max logo edge for hosted uploads. */
    const val LOGO_HOSTED_UPLOAD_MAX_EDGE_PX = LOGO_MAX_WIDTH_PX * 2

    /** Placeholder replaced by the logo block in [DocumentLogoHtml.injectLogo]. */
    const val LOGO_ANCHOR_HTML = "<!--N78_DOC_LOGO_ANCHOR-->"

    /**
     * inHeaderRow defaults to false here, while buildLogoImgBlock passes true by default.
     */
    fun logoContainerStyle(
        maxWidthPx: Int = LOGO_MAX_WIDTH_PX,
        maxHeightPx: Int = LOGO_MAX_HEIGHT_PX,
        alignEnd: Boolean = false,
        inHeaderRow: Boolean = false
    ): String {
        val align = if (alignEnd) {
            "margin-left:auto;text-align:right;"
        } else {
            "text-align:left;"
        }
        val margin = if (inHeaderRow) {
            "margin:0;"
        } else {
            "margin:${LOGO_CONTAINER_MARGIN_TOP_HTML_PX}px 0 ${LOGO_CONTAINER_MARGIN_BOTTOM_HTML_PX}px 0;"
        }
        return buildString {
            // A fixed 420x100 box by default. max-width:100% lets it narrow on small pages while
            // the height stays fixed.
            append("width:").append(maxWidthPx).append("px;")
            append("height:").append(maxHeightPx).append("px;")
            append("max-width:100%;max-height:").append(maxHeightPx).append("px;")
            append(margin)
            append("padding:0;")
            append("overflow:hidden;")
            append("background-color:#ffffff;")
            append(align)
        }
    }

    fun logoWrapperStyle(): String {
        return buildString {
            append("display:block;width:100%;height:100%;")
            append("margin:0;padding:0;")
            // Zero line-height and font-size remove the inline text gap that would otherwise
            // appear below the img.
            append("line-height:0;font-size:0;")
            append("overflow:hidden;")
            append("background-color:#ffffff;")
        }
    }

    fun logoImgStyle(alignEnd: Boolean = false): String {
        val position = if (alignEnd) "right top" else "left top"
        return buildString {
            append("display:block;")
            // object-fit:contain scales the image to fit inside the wrapper without distortion.
            // The box clips any overflow.
            append("max-width:100%;max-height:100%;")
            append("width:auto;height:auto;")
            append("object-fit:contain;object-position:").append(position).append(';')
            append("margin:0;padding:0;border:0;")
            append("vertical-align:top;")
            append("background:transparent;background-color:transparent;")
            // Without exact color adjust, print engines may drop background colors.
            append("-webkit-print-color-adjust:exact;print-color-adjust:exact;")
        }
    }

    fun appendDocumentColorPreservationStyles(sb: StringBuilder) {
        sb.append("<style type=\"text/css\">")
        // Keeps renderers from applying a dark color scheme to the document.
        sb.append("html{color-scheme:light only;}")
        sb.append(".")
        sb.append(LOGO_IMG_CLASS)
        sb.append("{background:transparent;background-color:transparent;")
        sb.append("-webkit-print-color-adjust:exact;print-color-adjust:exact;}")
        // Fine print is kept on one page rather than split across a break.
        sb.append(".").append(FINE_PRINT_CLASS).append("{page-break-inside:avoid;}")
        sb.append("</style>")
    }

    /** Letter portrait print page margins. */
    fun appendPrintPageStyles(sb: StringBuilder) {
        sb.append("<style type=\"text/css\">")
        sb.append("@media print{")
        // Letter page margins are 10mm top, 8mm sides and 18mm bottom. The body padding adds 14mm
        // more, so printed content ends 32mm above the bottom edge.
        sb.append("@page{size:letter portrait;margin:10mm 8mm 18mm 8mm;}")
        sb.append("body{padding-bottom:14mm;}")
        sb.append("}")
        sb.append("</style>")
    }
}
