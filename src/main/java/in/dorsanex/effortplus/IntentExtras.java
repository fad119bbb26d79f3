/*
 * Reads numeric extras from an Intent, giving null for a null intent or a missing key, and for the
 * OrNull variants also when the stored value equals the default.
 */
package in.dorsanex.effortplus;

import android.content.Intent;

public class IntentExtras {

  public static Integer getIntExtraOrNull(Intent intent, String key, int defaultValue) {
    if (intent == null) {
      return null;
    }

    if (!intent.hasExtra(key)) {
      return null;
    }

    int value = intent.getIntExtra(key, defaultValue);
    // A stored value equal to defaultValue looks the same as the fallback, so key holding -1 with
    // defaultValue -1 yields null, not -1.
    if (value == defaultValue) {
      return null;
    } else {
      return value;
    }
  }

  public static Long getLongExtraOrNull(Intent intent, String key, long defaultValue) {
    if (intent == null) {
      return null;
    }

    if (!intent.hasExtra(key)) {
      return null;
    }

    long value = intent.getLongExtra(key, defaultValue);
    if (value == defaultValue) {
      return null;
    } else {
      return value;
    }
  }

  /**
   * The long extra under key, or defaultValue when the intent is null or has none.
   */
  public static Long getLong(Intent intent, String key, long defaultValue) {
    return intent == null ? defaultValue : intent.getLongExtra(key, defaultValue);
  }

}
