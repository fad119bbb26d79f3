package in.dorsanex.effortplus.a4;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

/**
 * The fields a formula uses, as the forms read them before they compute it (FormItem,
 * FormFragment.parseReferencedFields, FormValueFiller.parseExpressionNames).
 */
public class ExprNameCollectorTest {

    @SuppressWarnings("unchecked")
    private static Set<String> names(String formula) {
        ExprLexer lexer = new ExprLexer(new ANTLRInputStream(formula));
        ExprParser.ExpressionContext tree = new ExprParser(new CommonTokenStream(lexer)).expression();
        return (Set<String>) new ExprNameCollector().visit(tree);
    }

    @Test
    public void listsEachFieldOnceAndNoNumbersOrFunctionNames() {
        assertEquals(new HashSet<>(Arrays.asList("F1", "F2", "S02F3", "E1009_5")),
                names("(F1 + F2*2.5) / S02F3 - F1 + E1009_5"));
        // a range names its two ends, an indexed variable its name; number ranges name nothing
        assertEquals(new HashSet<>(Arrays.asList("F1", "F5", "f", "S1F2")),
                names("sum(F1:F5) + product(f[1]:f[3], 2:4) + sum(S1F2*3, f[2])"));
    }
}
