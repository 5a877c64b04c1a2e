package com.zallador.talsec_security.security.api

/**
 * The answer to SecurityFacade.getSecret / getVaultStatus: the value read from the configuration,
 * or the reason why there is none.
 */
sealed class SecretVaultResult<T> {
    data class Success<T>(val value: T) : SecretVaultResult<T>()

    data class Error<T>(val errorMsg: String) : SecretVaultResult<T>()
}
