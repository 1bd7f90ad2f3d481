package expo.modules.carouploadserver

/**
 * 10 × 60 × 1000 = 600,000 ms.
 */
private const val CLIENT_TTL_MS = 10 * 60 * 1000L
private const val DIAG_MAX_CLIENTS = 8
private const val FRAME_DIR = "caro-frame"
private const val FRAME_MANIFEST_FILE = "manifest.json"
private const val FRAME_MANIFEST_HARD_MAX = 500
/**
 * 40 MiB = 41,943,040 bytes.
 */
private const val FRAME_MAX_SRC_BYTES = 40L * 1024 * 1024
private const val FRAME_THUMB_DEFAULT_W = 1280
private const val FRAME_THUMB_DIR = "frame-thumbs"
/**
 * 1200 MiB of thumbnails, with a separate cap on file count.
 */
private const val FRAME_THUMB_MAX_BYTES = 1200L * 1024 * 1024
private const val FRAME_THUMB_MAX_FILES = 1500
private const val FRAME_TRANSCODE_MAX_W = 2560
private const val FREE_SCAN_UPLOAD_LIMIT = 50
private const val KEY_SCAN_UPLOAD_USED = "scan_upload_used"
private const val MDNS_RETRY_MAX = 20
/**
 * With MDNS_RETRY_MAX, that is 20 × 30 s = up to 10 minutes of retries.
 */
private const val MDNS_RETRY_MS = 30_000L
/**
 * 2 hours = 7,200,000 ms.
 */
private const val WEATHER_PUSH_TTL_MS = 2 * 60 * 60 * 1000L

internal val FRAME_EXTS = setOf("jpg", "jpeg", "png", "webp", "gif")

internal val WEATHER_ERROR = "{\"error\":true}".toByteArray(Charsets.UTF_8)

internal val WEATHER_ICON_NAMES = setOf(
  "day_sunny",
  "day_cloudy",
  "cloudy",
  "cloud",
  "day_rain",
  "day_showers",
  "day_snow",
  "day_thunderstorm",
  "night_clear",
  "night_cloudy",
  "night_rain",
  "night_showers",
  "night_snow",
  "night_thunderstorm",
  "fog",
  "stars",
)
