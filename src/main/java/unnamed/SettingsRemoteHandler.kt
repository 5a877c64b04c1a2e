package unnamed

/**
 * Fetches updates of the suspicious-app list from the endpoint of the configuration's update settings.
 */
class SettingsRemoteHandler(val settings: SettingsProvider.UpdateSettings) :
    AbstractRemoteConfigFetcher(settings.updateEndpoint) {
    override fun getEndpoint(): String? = url

    override fun getHeaderPair(): Array<String>? = null

    override fun fetchConfig(): String = fetchBody()

    override fun getUpdateTimeoutPeriodInMillis(): Long? = settings.updateTimeoutPeriodInMillis
}
