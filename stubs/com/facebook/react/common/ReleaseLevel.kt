// Stand-in for React Native's ReleaseLevel, the feature-flag set chosen at start.
package com.facebook.react.common

enum class ReleaseLevel {
  STABLE,
  EXPERIMENTAL,
  CANARY,
}
