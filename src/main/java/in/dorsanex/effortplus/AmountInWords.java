/*
 * Spells out a non-negative amount in words using Indian grouping (crore, lakh, thousand,
 * hundred). toWords peels off each group by floor division, words each group's count through a
 * recursive call, and then words the last two digits itself. toCurrencyWords rounds the fraction
 * to paise, carries a full 100 paise into the whole part, and puts together "<words> <currency>
 * [And <paise> Paise ]Only".
 */
package in.dorsanex.effortplus;

/**

 Converts the given double value to currency value.
 Example, if price is "432.23" and currency is "Rupees", it returns string
 "Four Hundred And Thirty-Two Rupees And Twenty-Three Paise Only"
 Note: Currently this will support upto crore values only.

 * */

public class AmountInWords {

	private static String toWords(double price){

	    // Inputs over 999,999,999 or below zero get this text back instead of an exception, so
	    // callers must check for it.
	    if((price < 0) || (price > 999999999)) return "NUMBER OUT OF RANGE!";

	    // Each line floors the quotient and subtracts it, so price keeps only the remainder. For
	    // example 12345678 gives crore 1, lakh 23, thousand 45, hundred 6, leaving 78. Group
	    // counts stay below 100, so the recursive calls only reach the two-digit wording below.
	    double crore = Math.floor(price / 10000000); 	price -= crore * 10000000;
	    double lakh = Math.floor(price / 100000);     	price -= lakh * 100000;
	    double thousand = Math.floor(price /1000);      price -= thousand * 1000;
	    double hundred = Math.floor(price /100);      	price -= hundred * 100;

	    double tens = Math.floor(price / 10);
	    double ones = Math.floor(price % 10);

	    String res = "";

	    if(crore > 0){ res += (toWords(crore) + " Crore");	}
	    if(lakh > 0){ res += (((res == "") ? "" : " ") + 
	       toWords(lakh) + " Lakh"); }
	    if(thousand > 0){ res += (((res == "") ? "" : " ") +
	       toWords(thousand) + " Thousand");	}
	    if(hundred > 0){ res += (((res == "") ? "" : " ") +
	       toWords(hundred) + " Hundred"); }

	    String[] unitWords = {"","One", "Two", "Three", "Four", "Five", "Six","Seven", "Eight", "Nine", "Ten", "Eleven","Twelve", "Thirteen", "Fourteen", "Fifteen","Sixteen", "Seventeen", "Eighteen","Nineteen"};
	    String[] tensWords = {"", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety"};

	    if((tens > 0) || (ones > 0))
	    {
	        if(res != "") { res += " And "; }
	        // Values 0 to 19 index unitWords directly, so 17 gives "Seventeen". From 20 up, the
	        // tens word and the ones word are joined with a hyphen, so 32 gives "Thirty-Two".
	        if(tens < 2){
	            res += unitWords[(int)((tens * 10) + ones)];
	        }else { 
	            res += tensWords[(int)tens];
	            if(ones > 0){res += ("-" + unitWords[(int)ones]); } 
	        } 
	    }

    	// Only an input below 1 leaves res empty, which produces the lowercase "zero".
    	res = ((res == "") ? "zero" : res);
    	return res;
    }

    private static double fractionalPart(double number){
        return number % 1;
    }
    
    public static String toCurrencyWords(double priceVal, String currency){
        String described = "";
        
        // Rounding can reach 100. For 5.995 the paise round to 100, so the amount carries to 6 and
        // the paise drop to 0.
        double paisePartTemp = fractionalPart(priceVal) * 100;
        double paisePart = Math.round(paisePartTemp);
        if(paisePart >= 100) { priceVal = Math.floor(priceVal) + 1; paisePart = 0; }
        
        if(paisePart > 0) { 
        	described += "And " + toWords(paisePart) + " Paise "; 
        }
        
        // The range is checked after the carry, so 999999999.999 rounds up past the limit and is
        // rejected.
        if((priceVal < 0) || (priceVal > 999999999)) return "NUMBER OUT OF RANGE!";
        
        // priceVal still holds its fraction here, but toWords floors it away. For 432.23 in Rupees
        // the result is "Four Hundred And Thirty-Two Rupees And Twenty-Three Paise Only".
        String amountInWords = toWords(priceVal) + " "+currency+" "+described;
        
        return (amountInWords + "Only");
    }
}
