package fi.jalriria.localdating

/**
 * The application class that the manifest names. The API address is a setting: the system
 * property "localdating.api_base_url" when set, otherwise the api_base_url string resource.
 */
class LocalDatingApplication : MainApplication() {
    override fun getExtraDefaults(): Map<String, Any> = emptyMap()

    override fun getApiBaseUrl(): String =
        System.getProperty("localdating.api_base_url") ?: getString(R.string.api_base_url)
}
