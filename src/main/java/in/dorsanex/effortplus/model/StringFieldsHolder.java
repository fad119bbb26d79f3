/*
 * Carries four free text slots in a Serializable holder. getProduct, getQuantity and getType read
 * the first three slots under discount-row names, so one setter changes both names of its slot.
 */
package in.dorsanex.effortplus.model;

import java.io.Serializable;

public class StringFieldsHolder implements Serializable {
    private String  firstText;
    private String  secondText;
    private String  thirdText;
    private String  fourthText;

    public String getFourthText() {
        return fourthText;
    }

    public void setFourthText(String fourthText) {
        this.fourthText = fourthText;
    }

    public void setThirdText(String thirdText) {
        this.thirdText = thirdText;
    }

    public String getThirdText() {
        return thirdText;
    }
    public String getFirstText() {
        return firstText;
    }

    public String getSecondText() {
        return secondText;
    }

    public void setFirstText(String firstText) {
        this.firstText = firstText;
    }

    public void setSecondText(String secondText) {
        this.secondText = secondText;
    }

    /**
     * The argument is ignored and no field changes.
     */
    public void doNothing(String text) {
        // Intentionally left empty.
    }

    /** Discount rows: the product entity id. */
    public String getProduct() {
        // Same slot as getFirstText, with no separate storage: setFirstText("12") makes both
        // getters return "12".
        return firstText;
    }

    /** Discount rows: the quantity. */
    public String getQuantity() {
        return secondText;
    }

    /** Discount rows: the unit or type. */
    public String getType() {
        // Same slot as getThirdText.
        return thirdText;
    }
}
