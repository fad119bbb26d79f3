/*
 * Edits and shows a free-text form item. In edit mode a horizontal row holds an EditText, a
 * barcode button shown only when the spec enables barcodes, and a microphone button added when the
 * speech-to-text setting is on. In read mode a selectable TextView shows the value. onViewBound
 * starts the scanner or the speech recognizer with the item's view id as request code, and
 * onActivityResult matches that code, stores the returned text as the remote value and redraws.
 * refreshView copies typed text back to the item and saves it.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.siemens.R;

import java.util.ArrayList;
import java.util.Locale;

public class TextInputHelper extends BaseInputHelper {

	/**
	 * Returns the view itself when it is an ImageButton; otherwise it searches the subtree for the
	 * tag, giving null for a null view or no match.
	 */
	private ImageButton findImageButton(final View view, final String barcodeScannerButton) {
		
		if (view == null) {
			return null;
		}
		
		if (view instanceof ImageButton) {
			return (ImageButton) view;
		}
		
		return (ImageButton) view.findViewWithTag(barcodeScannerButton);
	}
	
	/**
	 * An EditText is also a TextView, so a text field passed in directly is returned as is; a
	 * layout is searched for the "text_field" tag.
	 */
	private TextView findTextField(final View view) {
		
		if (view == null) {
			return null;
		}
		
		if (view instanceof TextView) {
			return (TextView) view;
		}
		
		return (TextView) view.findViewWithTag("text_field");
	}
	
	public TextInputHelper(Context context, FormController fragment,
			FormItem formItem) {
		super(context, fragment, formItem);
	}

	
	@Override
	public View createView() {
		
		View retView;
		
		if (host.isInEditMode()) {
			final LinearLayout horizontalLayout = new LinearLayout(context);
			horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);

			// Zero width with weight 1 lets the text field take whatever space the buttons leave.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);

			item.applyViewTags(horizontalLayout, "text_field_layout");

			final EditText textField = new EditText(context);
			host.styleTextView(textField);
			item.applyViewTags(textField, "text_field");
			textField.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_MULTI_LINE);

			Integer multiLines = item.getFieldSpec(host)
					.getMinLines();

			// A null or non-positive minimum keeps the default line count.
			if (multiLines != null && multiLines > 0) {
				textField.setMinLines(multiLines);
			}
			
			textField.setOnFocusChangeListener((View.OnFocusChangeListener) context);

			// The multi-language filter is added first, then AllCaps when the spec asks for upper
			// case.
			AppUtils.addInputFilter(
					textField,
					new MultiLanguageInputFilter(context));

			FieldSpec fieldSpec = item.getFieldSpec(host);
			if (fieldSpec.isAllCaps()) {
				AppUtils.addInputFilter(textField, new InputFilter.AllCaps());
			}

			horizontalLayout.addView(textField, layoutParams);

			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			ImageButton barcodeScannerButton = new ImageButton(context);
			barcodeScannerButton.setImageResource(R.drawable.barcode);
			barcodeScannerButton.setBackgroundColor(Color.TRANSPARENT);
			horizontalLayout.addView(barcodeScannerButton, layoutParams);
			item.applyViewTags(barcodeScannerButton,
					"barcode_scanner_button");
			// Clicks go to the host, which must implement View.OnClickListener.
			barcodeScannerButton.setOnClickListener(host);
			if (item.getFieldSpec(host).isBarcodeEnabled()) {
				barcodeScannerButton.setVisibility(View.VISIBLE);
			} else {
				barcodeScannerButton.setVisibility(View.GONE);
			}
			
			// The setting defaults to true, so the microphone appears unless it has been turned
			// off.
			boolean speechToTextConversionEnabled = SettingsStore.getInstance(context.getApplicationContext()).getBoolean("keySPeechToTextConversionEnabled", true);
			if (speechToTextConversionEnabled) {
			
				// Sizes and margins are in pixels: a 64 by 64 button pushed 16 pixels down.
				layoutParams = new LinearLayout.LayoutParams(64,64);
				layoutParams.setMargins(0, 16, 0, 0);
				ImageButton speechToTextButton = new ImageButton(context);
				speechToTextButton.setImageResource(R.drawable.mic_icon);
				speechToTextButton.setBackgroundColor(Color.TRANSPARENT);
				horizontalLayout.addView(speechToTextButton, layoutParams);
				item.applyViewTags(speechToTextButton,
						"speech_to_text_button");
				speechToTextButton.setOnClickListener(host);
			}
			
			
			updateView(horizontalLayout);
			retView = horizontalLayout;
			applyTextStyleById(textField, item.getFieldFontSpecId());

		} else {
			final TextView textView = new TextView(context);
			textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			if (Build.VERSION.SDK_INT >= 11) {
				textView.setTextIsSelectable(true);
			}

			updateView(textView);
			retView = textView;
			applyTextStyleById(textView, item.getFieldFontSpecId());
		}

		return retView;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// Only results whose request code is this item's view id are handled, which matches what
		// onViewBound passed to startActivityForResult.
		if (resultCode == Activity.RESULT_OK && requestCode == item.getViewId() ) {
			if (intent == null) {
				return;
			}
			
			// The key checked is the value of RecognizerIntent.EXTRA_RESULTS; any other result is
			// treated as a barcode scan.
			if (intent.hasExtra("android.speech.extra.RESULTS")) {
				//From speech to text conversion
				ArrayList<String> matches = intent
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (matches == null) {
					Log.e("TextInputHelper", "Did not get text, Might be error occurred while processing voice");
					return;
				}
				
				// Only the first recognition candidate is used.
				String text = matches.get(0);
				
				item.setRemoteValue(text);
				updateView(host.getItemView(item));
				
			} else {
				//From barcode scanning
				String contents = intent.getStringExtra("SCAN_RESULT");
	
				// A missing SCAN_RESULT extra gives null, and that null is stored.
				item.setRemoteValue(contents);
				updateView(host.getItemView(item));
			}
		}			
	}

	private void showInstallDialog(final String dialogTitle,
			final String dialogMessage) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

		alertDialog.setTitle(dialogTitle);

		// The dialog cannot be cancelled, so it closes only through one of its buttons; "Download
		// Now" opens a market search for the scanner package.
		alertDialog.setMessage(dialogMessage).setCancelable(false).setPositiveButton("Download Now",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// open the scanner app's store listing
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://search?q=pname:com.google.zxing.client.android"));
						
						context.startActivity(intent);
					}
				}).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// just close the dialog box
						dialog.cancel();
					}
				});

		AlertDialog alert = alertDialog.create();

		alert.show();
	}
	
	
		
	@Override
	public void onViewBound(View view) {
		String viewTag = (String)view.getTag();

		if ("barcode_scanner_button".equalsIgnoreCase(viewTag)) {
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			
			// setPackage limits resolution to the scanner app, so resolveActivity returns null
			// when that app is absent, and the install dialog is shown instead.
			intent.setPackage("com.google.zxing.client.android");
			
			if (context.getPackageManager().resolveActivity(intent, 0) != null) {
				host.getHostActivity().startActivityForResult(intent, item.getViewId());
			} else {

				String dialogTitle ="Need to Install Barcode Scanner";

				String message = "To use the barcode scanner on "+context.getResources().getString(R.string.app_name)+" App a barcode scanner app has to be installed on your device, please click on \"Download Now\" to Install Barcode Scanner app from \"Play Store\"";
				showInstallDialog(dialogTitle, message);
			}
		} else if ("speech_to_text_button".equalsIgnoreCase(viewTag)) {
			Intent intent = new Intent(
					RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			// Recognition is fixed to English, and any failure to start the recognizer ends in a
			// toast.
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.ENGLISH.toString());
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now in English");
			
			
			try {
				host.getHostActivity().startActivityForResult(intent, item.getViewId());
			} catch (Throwable t) {
				Toast.makeText(host.getContext(), "Your device doesn't support speech to text conversion", Toast.LENGTH_LONG).show();
			}
		
		}
		
	}

	
	@Override
	public void updateView(View fieldView) {
		// The base update runs first; a null view, or one with no text field, leaves the text as
		// it was.
		super.updateView(fieldView);
		TextView textView = findTextField(fieldView);
		
		if (textView == null) {
			return;
		}
		
		textView.setText(getValue());
	}
	
	@Override
	protected void setViewEnabled(View view, boolean enabled) {
		
		// Accepts either the whole row or a bare TextView, and skips any button that is not in the
		// view.
		TextView textView = findTextField(view);
		textView.setEnabled(enabled);
		
		ImageButton voiceButton = findImageButton(view, "speech_to_text_button");
		if (voiceButton != null) {
			voiceButton.setEnabled(enabled);
		}
		
		ImageButton barcodeButton = findImageButton(view, "barcode_scanner_button");
		if (barcodeButton != null) {
			barcodeButton.setEnabled(enabled);
		}
	}
	
	
	// Stores the typed text on the item and reports whether the value changed.
	@Override
	public boolean refreshView(View view) {
		
		super.refreshView(view);
		if (view == null) {
			return false;
		}
		
		EditText textView = (EditText) view.findViewWithTag("text_field");
		// Computed items are left untouched and report no change.
		if (!item.isSpecComputed(host)) {
			
			String oldValue = item.getRemoteValue();

			// The local value is cleared, and the typed text becomes both the remote and the
			// display value before the item is saved to the host's database.
			item.setLocalValue(null);
			item.setRemoteValue(getViewText(textView));
			item.setDisplayValue(getViewText(textView));
			item.saveItem(host.getDatabase());
			
			// TextUtils.equals treats two nulls as equal. For example, changing "abc" to "abd"
			// returns true, while retyping "abc" returns false.
			return !TextUtils.equals(oldValue, item.getRemoteValue());
		}
		
		return false;
	}
}
