/*
 * Maps an item's integer type code to the BaseInputHelper subclass that handles it, passing the
 * same context, host and item to each constructor. Some codes share a class: 1 and 28 both get
 * TextInputHelper, and 2 and 16 both get NumberFieldWidget. A new helper is created on every call.
 */
package in.dorsanex.effortplus;

import android.content.Context;

public class InputHelperFactory {
    public static BaseInputHelper createHelper(Context context, FormController host, FormItem item) {
        // Every case returns immediately, so the order of the cases carries no meaning.
        switch (item.getType()) {
            case 1:
            case 28:
                return new TextInputHelper(context, host, item);
            case 2:
            case 16:
                return new NumberFieldWidget(context, host, item);
            case 3:
                return new DateField(context, host, item);
            case 4:
                return new YesNoField(context, host, item);
            case 6:
                return new MultiItemField(context, host, item);
            case 7:
                return new CustomerField(context, host, item);
            case 9:
                return new PhoneNumberField(context, host, item);
            case 10:
                return new TextFieldRenderer(context, host, item);
            case 11:
                return new TimeField(context, host, item);
            case 12:
                return new ImageField(context, host, item);
            case 13:
                return new SignatureField(context, host, item);
            case 14:
                return new EntityPickerField(context, host, item);
            case 15:
                return new EmployeeField(context, host, item);
            case 17:
                return new EntitiesField(context, host, item);
            case 22:
                return new AudioInputHelper(context, host, item);
            case 25:
                return new FormPickerField(context, host, item);
            case 27:
                return new VideoField(context, host, item);
            case 30:
                return new CustomersField(context, host, item);
            case 31:
                return new TerritoryTypeField(context, host, item);
            case 23:
                return new NumberToWordsField(context, host, item);
            case 19:
                return new DateTimeInputHelper(context, host, item);
            case 35:
                return new RichTextField(context, host, item);
            case 26:
                return new ValueInputHelper(context, host, item);
            case 18:
                return new LocationField(context, host, item);
            case 32:
                return new CustomEntityPickerField(context, host, item);
            case 29:
                return new EmptyField(context, host, item);
            case 33:
                return new DocumentField(context, host, item);
            case 8:
                return new LinkableTextFieldView(context, host, item);
            case 37:
                return new ScanRegisterNumberWidget(context, host, item);
            case 34:
                return new MeterReadingField(context, host, item);
            case 38:
                return new MonthYearField(context, host, item);
            case 5:
                return new LookupField(context, host, item);
            case 24:
                return new LookupProvider(context, host, item);
        }

        // A code with no case, such as 20, throws a RuntimeException with the message "Input
        // helper for type 20 is not available.", so this method never returns null.
        throw new RuntimeException("Input helper for type " + item.getType() + " is not available.");
    }
}
