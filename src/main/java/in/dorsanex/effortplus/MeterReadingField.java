package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * A meter reading: shown and stored like a scanned register number, but read from the camera as
 * a number whose last digits are the decimals the field spec allows (getDecimalValueLimit; none
 * or -1 reads a whole number).
 */
public class MeterReadingField extends ScanRegisterNumberWidget {

    public MeterReadingField(Context context, FormController host, FormItem item) {
        super(context, host, item);
    }

    @Override
    public void onViewBound(View view) {
        Integer decimals = item.getFieldSpec(host).getDecimalValueLimit();
        Intent intent = LineReaderActivity.Companion.createNumericIntent(context, decimals == null || decimals < 0 ? 0 : decimals);
        host.getHostActivity().startActivityForResult(intent, item.getViewId());
    }

    @Override
    protected String getPlaceholder() {
        return "SCAN METER READING";
    }
}
