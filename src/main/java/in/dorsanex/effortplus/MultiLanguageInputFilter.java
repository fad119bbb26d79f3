/*
 * Filters typed text by deleting every character that matches a regex. The regex is the
 * "supportMultiLanguage" setting after HTML entity decoding, or, when that is unset, a negated
 * character class. The class matches anything outside ASCII letters, digits, whitespace, common
 * punctuation and a set of accented letters. The filter returns "" when nothing survives, null to
 * accept the input unchanged, and otherwise the stripped text.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import in.dorsanex.effortplus.dao.SettingsStore;

public class MultiLanguageInputFilter implements InputFilter {
    public Context context;
    public SettingsStore settingsStore;

    public MultiLanguageInputFilter(Context context) {
        this.context = context;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int keep = 0;
        // The setting is read on every keystroke, so a changed pattern takes effect on the next
        // edit.
        settingsStore = SettingsStore.getInstance(context);
        String appDefinedKey = settingsStore.getString("supportMultiLanguage");
        String keepOriginal = "[^a-zA-Z0-9@#\\$%\\&\\-\\+\\(\\)\\*;:!\\?\\~`£\\{\\}\\[\\]=\\.,_\\\\\\s'\\\"\\^\\|÷×\\/\\ä\\ö\\ü\\é\\è\\ç\\ñ\\Ä\\Ö\\Ü\\ă\\â\\ê\\ô\\ư\\ơ]";

        String allowedSpecialChars ;
        // Null, empty and the literal text "null" all fall back to the built-in pattern.
        if(appDefinedKey == null
                || TextUtils.isEmpty(appDefinedKey)
                || appDefinedKey.equals("null")){
            allowedSpecialChars = keepOriginal;
        }else{
            appDefinedKey = Html.fromHtml(appDefinedKey).toString();
            allowedSpecialChars = appDefinedKey;
        }

        // The whole source is filtered, not only the start to end range the framework passes.
        CharSequence string = source.toString().replaceAll(allowedSpecialChars, "");
        keep = string.length();

        if (keep == 0) {
            return "";
        } else if (source.toString().equals(string.toString())) {
            return null;
        } else {
            char[] v = new char[keep - start];
            TextUtils.getChars(string, start, keep, v, 0);
            String filtered = new String(v);

            if (string instanceof Spanned) {
                SpannableString sp = new SpannableString(filtered);
                TextUtils.copySpansFrom((Spanned) string, start, keep, null, sp, 0);
                return sp;
            } else {
                return filtered;
            }
        }
    }
}
