package com.solsaza.ui.shell

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.navigation.AppRoute

/**
 * 견적 에디터의 shell 전용 contract 묶음.
 *
 * 저장 뒤 navigation 정책과 shell 수준 callback 을 한곳으로 모읍니다.
 */
data class QuoteEditorRouteBindings(
    /**
     * 저장 직후 기본 동작을 유지할지.
     */
    val navigateAfterSave: Boolean = true,
    val onDeleteJobPhotoFiles: (client: BusinessClient, quoteId: String) -> Unit = { _, _ -> },
    val onOpenClientProfile: (
        editorRoute: AppRoute.QuoteEditor,
        savedClient: BusinessClient,
        savedQuote: Quote,
        shell: AppRouteShellContext,
    ) -> Unit = { _, _, _, _ -> },
    val onDuplicateAsNew: (
        editorRoute: AppRoute.QuoteEditor,
        savedClient: BusinessClient,
        savedQuote: Quote,
        shell: AppRouteShellContext,
    ) -> Unit = { _, _, _, _ -> },
)
