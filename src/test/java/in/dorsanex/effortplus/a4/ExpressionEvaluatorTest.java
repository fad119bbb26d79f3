package in.dorsanex.effortplus.a4;

import android.app.Application;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Computed form fields: a formula parsed as the forms parse it (FormFragment.applyFormulas,
 * BaseInputHelper.evaluateExpression) and evaluated against the values of the fields it uses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExpressionEvaluatorTest {

    private static Object eval(String formula, Map<String, Object> values, int row) {
        ExprLexer lexer = new ExprLexer(new ANTLRInputStream(formula));
        ExprParser.ExpressionContext tree = new ExprParser(new CommonTokenStream(lexer)).expression();
        return new ExpressionEvaluator(values, row).visit(tree);
    }

    private static Map<String, Object> values(Object... keysAndValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return values;
    }

    @Test
    public void arithmeticKeepsPrecedenceOverFieldValues() {
        Map<String, Object> v = values("F1", "1", "F2", 3, "F3", "2.5", "T1", "09:00", "T2", "10:30");
        assertEquals(7.0, eval("F1 + F2*2", v, 0));
        assertEquals(8.0, eval("(F1+F2)*2", v, 0));
        assertEquals(3.0, eval("10-4-3", v, 0));
        assertEquals(1.25, eval("F3/2", v, 0));
        assertEquals(2.0, eval("1.5 + .5", v, 0));
        // times are minutes of the day
        assertEquals(90.0, eval("T2 - T1", v, 0));
    }

    @Test
    public void missingValueOrZeroDivisorGivesNoProductButSumsCountItAsZero() {
        Map<String, Object> v = values("F1", "4");
        assertNull(eval("F1/0", v, 0));
        assertNull(eval("F1*F9", v, 0));
        assertEquals(4.0, eval("F1+F9", v, 0));
    }

    @Test
    public void sectionFieldsResolveToTheirRow() {
        Map<String, Object> v = values("S1F1[1]", 2, "S1F1[2]", 3, "f[1]", 2, "f[2]", 5);
        assertEquals(3, eval("S1F1", v, 2));
        // a row the field lacks falls back to the highest row
        assertEquals(3, eval("S1F1", v, 7));
        assertEquals(10.0, eval("f[2]*2", v, 0));
        assertEquals(5, eval("f[F1+1]", values("F1", 1, "f[2]", 5), 0));
    }

    @Test
    public void sumAndProductOverElementsRangesAndRows() {
        Map<String, Object> v = values("F1", 1, "F2", 3, "F3", "2.5",
                "f[1]", 2, "f[2]", 5, "f[3]", 7,
                "S1F1[1]", 2, "S1F1[2]", 3, "S1F2[1]", 10, "S1F2[2]", 20);
        assertEquals(6.5, eval("sum(F1:F3)", v, 0));
        assertEquals(24.0, eval("product(2:4)", v, 0));
        assertEquals(14.0, eval("sum(f[1]:f[3])", v, 0));
        // a term over section fields adds up its value in each row: 2*10 + 3*20
        assertEquals(80.0, eval("sum(S1F1*S1F2)", v, 0));
        // a range of section fields adds up their column totals: (2+3) + (10+20)
        assertEquals(35.0, eval("sum(S1F1:S1F2)", v, 0));
        // an indexed variable counts once, not once a row
        assertEquals(8.0, eval("sum(S1F1[2], F1, 4)", v, 0));
        assertEquals(17.0, eval("sum(F1, F2)*4 + 1", v, 0));
    }
}
