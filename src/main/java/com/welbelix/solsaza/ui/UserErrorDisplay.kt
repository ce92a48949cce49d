package com.welbelix.solsaza.ui

import com.welbelix.solsaza.BuildConfig

/**
 * Apresentação de erros ao usuário em builds de produção (sem expor detalhes técnicos).
 */
object UserErrorDisplay {

    /**
     * Mensagem para utilizador: em **debug** anexa opcionalmente [technicalDetail]; em **release** só [userMessage].
     */
    fun withOptionalDebugDetail(userMessage: String, technicalDetail: String?): String {
        // A null or blank detail never adds an empty "(Details: )" suffix, in any build.
        if (technicalDetail.isNullOrBlank()) return userMessage
        if (!BuildConfig.DEBUG) return userMessage
        return "$userMessage\n\n(Details: $technicalDetail)"
    }
}
