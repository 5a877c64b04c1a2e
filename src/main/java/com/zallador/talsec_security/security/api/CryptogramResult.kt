package com.zallador.talsec_security.security.api

/**
 * The answer to SecurityFacade.encrypt: the cryptogram of the report and the challenge, or the
 * reason why none could be built.
 */
sealed class CryptogramResult {
    data class Success(val cryptogram: String) : CryptogramResult()

    data class Error(val errorMsg: String) : CryptogramResult()
}
