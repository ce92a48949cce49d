package com.solsaza.ui.shell

import androidx.compose.runtime.Composable
import com.solsaza.core.UserTier
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.navigation.AppRoute
import com.solsaza.ui.screens.ClientRegistrySpreadsheetExportStep
import com.solsaza.ui.screens.OnboardingScreenHosts
import com.solsaza.ui.screens.QuoteEditorScreenHosts
import com.solsaza.ui.screens.ScheduleScreenHosts
import com.solsaza.ui.screens.SettingsScreenHosts
import com.solsaza.ui.screens.VaultScreenHosts

/**
 * 라우트 트리에 넘기는 **공통 UI 의존성 묶음**.
 *
 * Compose 파라미터 나열을 한 타입으로 고정합니다.
 */
class SharedRouteTreeBindings(
    val rememberQuoteEditorHosts: @Composable () -> QuoteEditorScreenHosts,
    val rememberScheduleScreenHosts: @Composable () -> ScheduleScreenHosts,
    val rememberSettingsScreenHosts: @Composable () -> SettingsScreenHosts,
    val rememberVaultScreenHosts: @Composable () -> VaultScreenHosts,
    val rememberOnboardingScreenHosts: @Composable () -> OnboardingScreenHosts,
    val dataManagerContent: @Composable (
        route: AppRoute.DataManager,
        shell: AppRouteShellContext,
        tier: UserTier,
        onProvisionAiCredentialsFromOnboardingKeys: () -> Unit,
        onSaveAiProviderCredentialMaterial: () -> Unit,
        onSaveAiAgentTriggerTokenMaterial: () -> Unit,
        onApplyAiOnboardingTierRuntimePreflight: () -> Unit,
    ) -> Unit,
    val dashboardAfterMount: suspend () -> Unit = {},
    val todayRouteExtras: TodayRouteExtras = TodayRouteExtras(),
    val enableClientListSpreadsheetExport: Boolean = false,
    val clientListSpreadsheetExportHost: @Composable (
        step: ClientRegistrySpreadsheetExportStep,
        onStepChange: (ClientRegistrySpreadsheetExportStep) -> Unit,
    ) -> Unit = { _, _ -> },
    val clientDetailContent: (
        @Composable (
            route: AppRoute.ClientDetail,
            shell: AppRouteShellContext,
            clientTabIndex: Int,
            resolvedClient: BusinessClient,
            tier: UserTier,
        ) -> Unit
    )? = null,
    val quoteEditorBindings: QuoteEditorRouteBindings = QuoteEditorRouteBindings(),
)
