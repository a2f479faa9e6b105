/*
 * Passes a URL and an optional pin to `IdentityKeyFetcher.fetch` and returns its result.
 */
package com.jalnevia.aethergate

internal object MainActivityIdentityKeyFetcherClosure : (String, String?) -> IdentityKeyFetcher.FetchResult {
    override fun invoke(url: String, pin: String?): IdentityKeyFetcher.FetchResult = IdentityKeyFetcher.fetch(url, pin)
}
