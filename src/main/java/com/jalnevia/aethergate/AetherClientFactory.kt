/*
 * Single-method interface that builds an AetherClientHandle from an AetherClientConfig.
 */
package com.jalnevia.aethergate

interface AetherClientFactory {
  fun create(config: AetherClientConfig): AetherClientHandle
}
