package unnamed

/**
 * Fetches configuration updates from the library's built-in endpoint (StringConstants2.nullText2),
 * waiting at most StringConstants2.nullLong1 ms.
 */
class DefaultRemoteHandler : AbstractRemoteConfigFetcher(StringConstants2.nullText2) {
    override fun getEndpoint(): String? = url

    override fun getHeaderPair(): Array<String>? = null

    override fun fetchConfig(): String = fetchBody()

    override fun getUpdateTimeoutPeriodInMillis(): Long? = StringConstants2.nullLong1
}
