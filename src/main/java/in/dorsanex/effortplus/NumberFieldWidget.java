/*
 * Number entry field for a form item. In edit mode it is an EditText with an optional picker or
 * weighing button beside it; otherwise it is a selectable TextView. Typed text is handled in
 * refreshView, a picker result in onActivityResult, and a scale reading in onViewBound through
 * readWeight. Each path sets the item's remote and display values and saves the item, and
 * getPrecision decides the decimal places all of them use. The Bluetooth socket lives in a static
 * field of AdvancedFormActivity, so it is shared across widgets; it is cleared after errors so
 * that the next reading opens a new one.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortplus.dao.FieldSpecExtraStore;
import in.dorsanex.effortplus.dao.FormSectionFieldDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.UUID;

public class NumberFieldWidget extends BaseInputHelper {
	BluetoothAdapter adapter = null;
	BluetoothDevice device = null;
    BluetoothSocket socket, pendingSocket = null;
    /**
     * Rewritten from the field spec's weighing flag on every getPrecision and createView call.
     */
    boolean weightEnabled;
	
	public NumberFieldWidget(Context context, FormController hostForm, FormItem item) {
		super(context, hostForm, item);
	}
	
	/**
	 * Recomputes and saves the background color only when the remote value has changed, but
	 * reapplies the current color every time.
	 */
	private void refreshField(View view) {
		if (item.isRemoteValueChanged()) {
			item.computeBackgroundColor(host);
			item.saveItem(host.getDatabase());
		}
		applyBackgroundColor(view, item.getBackgroundColor(), item.getSectionInstanceId());
	}

	/**
	 * In edit mode the view passed in is the container, so the EditText is looked up by its
	 * "number_field" tag. A bare TextView, including the EditText itself, is returned directly.
	 */
	private TextView findNumberTextView(View view) {
		if (view == null) {
			return null;
		}
		if (view instanceof TextView) {
			return (TextView) view;
		}
		return (TextView) view.findViewWithTag("number_field");
	}

	/**
	 * A configured value other than null or -1 wins; otherwise type 16 gets 2 places and other
	 * types get 0. A weighing type 2 field is then overridden whatever was configured. Also
	 * refreshes weightEnabled as a side effect.
	 */
	private int getPrecision() {
		Integer digitsAfterDecimal = item.getFieldSpec(host).getDigitsAfterDecimal();
		if (digitsAfterDecimal == null || digitsAfterDecimal == -1) {
			if(item.getType() == 16){
				digitsAfterDecimal=2;
			}
			else {
				digitsAfterDecimal = 0;
			}
		}
		weightEnabled = AppUtils.matchesFlag(1, item.getFieldSpec(host).getWeighingFlag());
		// weighed decimal values always use three places
		if(item.getType() == 2 && weightEnabled){
			digitsAfterDecimal = 3;
		}
		return digitsAfterDecimal;
	}
	
	@Override
	public String getValue() {
		FieldSpecExtraStore store = FieldSpecExtraStore.getInstance(context);
		FormSectionFieldDao formSectionFieldDao = FormSectionFieldDao.getInstance(context);
		// Section fields format through the section DAO and others through the extra store; the
		// same split recurs wherever a display value is built.
		if(item.hasSectionSpec()){
			return formSectionFieldDao.formatAmount(item.getRemoteValue(), item, getPrecision());
		}

		return store.formatNumber(item.getRemoteValue(), item, getPrecision());
	}

	@Override
	public View createView() {


		if (host.isInEditMode()) {
			LinearLayout viewContainer = new LinearLayout(context);
			viewContainer.setOrientation(LinearLayout.HORIZONTAL);
			// Width 0 with weight 1 lets the text box take all the width the button leaves.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT);

			lp.weight = 1f;
			item.applyViewTags(viewContainer,"number_field_layout");

			EditText editText = new EditText(context);
			host.styleTextView(editText);
			item.applyViewTags(editText,"number_field");

			// The context must implement View.OnFocusChangeListener, or this cast throws.
			editText.setOnFocusChangeListener((View.OnFocusChangeListener) context);
			viewContainer.addView(editText,lp);
			// Decimal input is allowed only when precision is above 0; both input types accept a
			// sign.
			if (getPrecision() > 0) {
				editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL
						| InputType.TYPE_NUMBER_FLAG_SIGNED
						| InputType.TYPE_CLASS_NUMBER);
			} else {
				editText.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED
						| InputType.TYPE_CLASS_NUMBER);
			}
			applyTextStyleById(editText,item.getFieldFontSpecId());
			LinearLayout.LayoutParams layoutParamsForImageButton=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			ImageButton imageButton = new ImageButton(context);
			int iconResId=0;
			boolean numberPickerEnabled= AppUtils.matchesFlag(1, item.getFieldSpec(host).getNumberPickerFlag());
			weightEnabled = AppUtils.matchesFlag(1, item.getFieldSpec(host).getWeighingFlag());
			// The picker takes precedence when both flags are set. With neither flag set, the
			// button is gone and its icon id stays 0.
			if (numberPickerEnabled) {
				iconResId = R.drawable.ic_iso_black_24dp;
				item.applyViewTags(imageButton, "number_picker_button");
				imageButton.setVisibility(View.VISIBLE);
			} else if(weightEnabled){
				iconResId = R.drawable.weight;
				item.applyViewTags(imageButton, "get_weight_button");
				imageButton.setVisibility(View.VISIBLE);
			}
			else {
				imageButton.setVisibility(View.GONE);
			}
			imageButton.setImageResource(iconResId);
			imageButton.setBackgroundColor(Color.TRANSPARENT);
			viewContainer.addView(imageButton, layoutParamsForImageButton);
			// Clicks go to the host, and the tag set above is what onViewBound matches against.
			imageButton.setOnClickListener(host);
			updateView(viewContainer);
			return viewContainer;

		} else {
			TextView textView = new TextView(context);
			textView.setTextAppearance(context,
					android.R.style.TextAppearance_Medium);
			// Selectable text needs Honeycomb (API 11) or later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				textView.setTextIsSelectable(true);
			}
			updateView(textView);
			applyTextStyleById(textView,item.getFieldFontSpecId());
			return textView;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picker left without a pick gives RESULT_CANCELED and no Intent; the value stays.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		// The picked string becomes the remote value exactly as returned, without formatNumber;
		// only the display value is formatted.
		String result = data.getStringExtra("PickedNumber");
		
		item.setRemoteValue(result);
		FieldSpecExtraStore store = FieldSpecExtraStore.getInstance(context);
		FormSectionFieldDao formSectionFieldDao = FormSectionFieldDao.getInstance(context);
		if(item.hasSectionSpec()) {
			item.setDisplayValue(formSectionFieldDao.formatAmount(result, item, getPrecision()));
		}
		else{
			item.setDisplayValue(store.formatNumber(result, item, getPrecision()));
		}
		item.saveItem(host.getDatabase());
		refresh();
	}
	
	@Override
	public void onViewBound(View view) {
		String tag = (String)view.getTag();
		if ("number_picker_button".equalsIgnoreCase(tag)) {
			refresh();
			Intent intent = NumberPickerActivity.createIntent(context, item.getRemoteValue(), item.getFieldSpec(host).getPickerConfig());
			// The item's view id is used as the request code, so the picker's result can be
			// matched to this item.
			host.getHostActivity().startActivityForResult(intent, item.getViewId());
		}
		else if("get_weight_button".equalsIgnoreCase(tag)){
			String value = readWeight();
			// An empty reading with Bluetooth off has already produced a toast in readWeight, so
			// only the adapter-on case gets this toast. Any empty reading leaves the stored value.
			if (TextUtils.isEmpty(value)) {
				if (adapter != null && adapter.isEnabled()) {
					Toast.makeText(context, "No data recieved from Weighing machine, please try again", Toast.LENGTH_SHORT).show();
				}
				return;
			}
			String displayTextNumber = null;
			// Reply fields are separated by spaces, including the three spaces readWeight puts in
			// for each carriage return. For example, "12.345 kg" keeps "12.345", while "kg 12" has
			// letters in its first token and becomes "0". A reply that begins with a space has an
			// empty first token, which is kept as the value.
			String items[] = value.split(" ");

			// keep only a numeric first token of the reading
			if (!items[0].matches(".*[a-zA-Z]+.*")) {
				displayTextNumber = items[0];
			}
			else {
				displayTextNumber = "0";
			}
			value = displayTextNumber;
			item.setRemoteValue(value);
			FieldSpecExtraStore store = FieldSpecExtraStore.getInstance(context);
			FormSectionFieldDao formSectionFieldDao = FormSectionFieldDao.getInstance(context);
			if (item.hasSectionSpec()) {
				item.setDisplayValue(formSectionFieldDao.formatAmount(value, item, getPrecision()));
			} else {
				item.setDisplayValue(store.formatNumber(value, item, getPrecision()));
			}
			item.saveItem(host.getDatabase());
			refresh();
			host.setLayoutRes(item.getViewId());
		}
	}

	@Override
	protected void setViewEnabled(View view, boolean enabled) {
		TextView v = findNumberTextView(view);
		if (v != null) {
			v.setEnabled(enabled);
		}
	}

	@Override
	public boolean refreshView(View view) {
		super.refreshView(view);
		if (view == null) {
			return false;
		}
		// Assumes the view contains an EditText tagged "number_field", as built in edit mode.
		EditText editText = (EditText) view.findViewWithTag("number_field");
		String oldValue = item.getRemoteValue();
		// Text in computed fields is not parsed; only their background is refreshed.
		if (!item.isSpecComputed(host)) {
			item.setLocalValue(null);
			String value = getViewText(editText);
			// Removes everything except digits, dots and the minus sign, so grouping commas are
			// dropped: "-1,234.5" becomes "-1234.5".
			String valueWithoutComma = value.replaceAll("[^0-9.-]","");
			// The remote value is the cleaned text at fixed precision. With precision 2, "1234.5"
			// becomes "1234.50", and unparsable text such as "1.2.3" stores null.
			String parsedValue = formatNumber(valueWithoutComma);
			String displayString = null;
			if(item.hasSectionSpec()) {
				FormSectionFieldDao formSectionFieldDao = FormSectionFieldDao.getInstance(context);
				displayString = formSectionFieldDao.formatAmount(valueWithoutComma, item, getPrecision());
			}
			else{
				FieldSpecExtraStore store = FieldSpecExtraStore.getInstance(context);
				displayString = store.formatNumber(valueWithoutComma, item, getPrecision());
			}

			item.setRemoteValue(parsedValue);
			item.setDisplayValue(displayString);
			item.saveItem(host.getDatabase());
			String editTextValue = getViewText(editText);
			boolean valueUnchanged =TextUtils.equals(editTextValue, displayString);
			// Rewrites the box only when its text differs from the formatted display, so matching
			// text is left as it is.
			if (!valueUnchanged) {
				editText.setText(displayString);
			}
		}
		if (item.hasDirectBackgroundColorCriteria()) {
			refreshField(view);
		}
		// Values are compared as strings, so "5" becoming "5.00" counts as a change.
		return !TextUtils.equals(oldValue, item.getRemoteValue());
	}

	@Override
	public void updateView(View view) {
		super.updateView(view);
		TextView textView = findNumberTextView(view);
		if (textView == null) {
			return;
		}
		// Both modes show getValue, which is the remote value formatted for display rather than
		// the raw remote string.
		textView.setText(getValue());
		if (item.hasDirectBackgroundColorCriteria()) {
			refreshField(view);
		}
	}

	/**
	 * Formats with a dot as the decimal separator, whatever the device locale. Empty or
	 * unparsable input returns null, never an exception.
	 */
	public String formatNumber(String value) {
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		Double d = null;
		try {

			d = Double.parseDouble(value);
		} catch (NumberFormatException nfe) {
			// Ignore and return null
		}
		if (d != null) {
			// The %f conversion rounds half up: with precision 3, 12.3456 gives "12.346", and with
			// precision 2, the number 2 gives "2.00".
			return String.format(Locale.US, "%." + getPrecision() +"f", d);
		} else {
			return null;
		}
	}

	/**
	 * Sends one request byte to the scale over Bluetooth and returns up to 20 bytes of reply, with
	 * carriage returns replaced by three spaces. Returns "" on a Bluetooth-off or no-address path.
	 * It blocks the caller for about 1.5 s when a new socket is created, and up to 2 s more while it
	 * waits for the reply.
	 */
	public String readWeight(){
		// With a null adapter the enabled check is skipped, and the call falls through to the
		// settings toast below.
		adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter!=null) {
			if (!adapter.isEnabled()) {
				Toast.makeText(context, "Please enable bluetooth", Toast.LENGTH_SHORT).show();
				return "";
			}
		}

		// An existing shared socket is reused, and the connect step is skipped for it.
		socket = AdvancedFormActivity.bluetoothSocket;

		if (socket == null) {

			// serial port profile, address of the paired device from settings
			String MY_UUID = "00001101-0000-1000-8000-00805F9B34FB";
			UUID uuid = UUID.fromString(MY_UUID);
			SettingsStore settingsStore = SettingsStore.getInstance(context);
			String macAddressConst = settingsStore.getString("printerAddress");

			if(adapter!=null &&macAddressConst != null) {
				if (adapter.isEnabled()) {
					device = adapter.getRemoteDevice(macAddressConst);

					try {
						socket = device.createRfcommSocketToServiceRecord(uuid);
						// The new socket is published to the shared field before connecting, so
						// later calls reuse it even while its connect is still running.
						pendingSocket = socket;
						AdvancedFormActivity.bluetoothSocket = pendingSocket;
					} catch (final IOException e) {
						host.getHostActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								AdvancedFormActivity.bluetoothSocket = null;
								Toast.makeText(context, "Please check your bluetooth connection", Toast.LENGTH_SHORT).show();
							}
						});
						return "";
					}
				}
			}else {
				Toast.makeText(context, "Please select printer in settings screen" , Toast.LENGTH_SHORT).show();
				return "";
			}


			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				AdvancedFormActivity.bluetoothSocket = null;
			}

			// The connect runs on its own thread while this thread waits 1 s. If the connect has
			// not finished by then, isConnected is false and "" is returned. A failed connect
			// clears the shared socket and shows a toast on the UI thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						if (!socket.isConnected()) {
							socket.connect();
						}
						Log.d("DEBUG BT", "CONNECTED THREAD STARTED");
					} catch (IOException e) {
						host.getHostActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								AdvancedFormActivity.bluetoothSocket = null;
								Toast.makeText(context, "Connection failed please try again", Toast.LENGTH_SHORT).show();
							}
						});
					}

				}
			}).start();


			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				AdvancedFormActivity.bluetoothSocket = null;
			}
		}

		String data ="";

		if(socket.isConnected()){
			// 0x05 asks the weighing machine for a reading
			char temp[] = new char[]{0x05};
			OutputStream outStream = null;
			try {
				outStream = socket.getOutputStream();
			} catch (IOException e) {
				AdvancedFormActivity.bluetoothSocket = null;
			}

			try {
				outStream.write(temp[0]);
			} catch (IOException e) {
				AdvancedFormActivity.bluetoothSocket = null;
			}
			byte[] buffer = new byte[20];
			int bytes = 0;

			try {
				// The socket has no read timeout, so the reply is awaited for up to 2 s. A single read;
				// a reply split across packets returns only the first part. No reply or a failed read
				// leaves bytes at 0, giving "".
				for (int waited = 0; waited < 2000 && socket.getInputStream().available() == 0; waited += 100) {
					Thread.sleep(100);
				}
				if (socket.getInputStream().available() > 0) {
					bytes = socket.getInputStream().read(buffer);
				}
			} catch (IOException | InterruptedException e) {
				AdvancedFormActivity.bluetoothSocket = null;
			}

			try {
				outStream.flush();
			} catch (IOException e) {
				AdvancedFormActivity.bluetoothSocket = null;
			}

			// Copies only the bytes actually read, so no reply gives an empty string.
			byte[] outData = new byte[bytes];
			System.arraycopy(buffer, 0, outData, 0, bytes);

			try {
				data = new String(outData, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				AdvancedFormActivity.bluetoothSocket = null;
			}
			// onViewBound splits the reply on these spaces to find the number.
			data = data.replace("\r", "   ");
		}
		return data;
	}
}
