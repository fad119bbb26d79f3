package in.dorsanex.effortplus;

import android.content.Intent;

public class IntentExtras {

  /**
   * Returns null when the intent is null, the key is absent, or the stored value equals
   * defaultValue. So a real value that equals the default cannot be told apart from a missing one.
   */
  public static Integer getIntExtraOrNull(Intent i, String key, int defaultValue) {
    if (i == null) {
      return null;
    }

    if (!i.hasExtra(key)) {
      return null;
    }

    int valueI = i.getIntExtra(key, defaultValue);
    if (valueI == defaultValue) {
      return null;
    } else {
      return valueI;
    }
  }

  /**
   * Same rules as getIntExtraOrNull, applied to long extras.
   */
  public static Long getLongExtraOrNull(Intent i, String key, long defaultValue) {
    if (i == null) {
      return null;
    }

    if (!i.hasExtra(key)) {
      return null;
    }

    long valueI = i.getLongExtra(key, defaultValue);
    if (valueI == defaultValue) {
      return null;
    } else {
      return valueI;
    }
  }

  /**
   * The long extra under key, or defaultValue when the intent is null or has none.
   */
  public static Long getLong(Intent i, String key, long defaultValue) {
    return i == null ? defaultValue : i.getLongExtra(key, defaultValue);
  }

}
