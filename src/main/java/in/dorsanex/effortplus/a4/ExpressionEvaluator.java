package in.dorsanex.effortplus.a4;

import in.dorsanex.effortplus.AppUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Each instance is bound to one row, and lookups of plain field names fall back to that row's
 * entry.
 */
public class ExpressionEvaluator extends ExprBaseVisitor<Object> {
    /**
     * Shared with every evaluator created for other rows; the code here only reads it and never
     * modifies it.
     */
    private Map<String, Object> values;
    /**
     * Row used by visitLiteral when a field has no unindexed entry.
     */
    private int row;
    private int maxIndex;  //highest row index found in the keys

    /**
     * maxIndex stays 0 when the map is null, empty or has no bracketed keys; for example, keys
     * F1[2], F1[7] and F2 give maxIndex 7.
     */
    public ExpressionEvaluator(Map<String, Object> values, int row) {
        this.values = values;
        this.row = row;
        this.maxIndex = 0;

        /*check max value of index*/
        if (values == null) return;
        Iterator<String> i = values.keySet().iterator();
        while (i.hasNext()) {
            String key = i.next();
            if (key == null) continue;
            // Only keys containing both '[' and ']' contribute, and the text between the first of
            // each must parse as an int, otherwise the constructor throws NumberFormatException.
            int firstBrace = key.indexOf('[');
            int lastBrace = key.indexOf(']');
            if (firstBrace == -1 || lastBrace == -1) continue;

            int value = Integer.parseInt(key.substring(firstBrace + 1, lastBrace));
            if (value > this.maxIndex) {
                this.maxIndex = value;
            }
        }
    }

    /**
     * Walks the subtree recursively and returns true as soon as any literal or token text begins
     * with an uppercase S; a literal's text is checked as a whole, without descending into it.
     */
    private boolean hasSectionReference(ParseTree e) {
        int noOfChildren = e.getChildCount();
        for (int i = 0; i < noOfChildren; i++) {
            ParseTree child = e.getChild(i);
            if (child instanceof ExprParser.LiteralContext || child instanceof TerminalNode) {
                if (child.getText().startsWith("S")) return true;
            } else {
                if (hasSectionReference(child)) return true;
            }
        }
        return false;
    }

    /**
     * Evaluates the index expression, truncates it to an int and looks up name[index]; for
     * example, f[1+1] reads key f[2], and an absent key yields null.
     */
    @Override
    public Object visitVariable(ExprParser.VariableContext ctx) {
        Object value = visit(ctx.expression());
        String variable = ctx.identifier().getText() + "[" + toDouble(value).intValue() + "]";
        return values.get(variable);
    }

    /**
     * Returns the source text including the parentheses, not a numeric value.
     */
    @Override
    public Object visitParenthesized(ExprParser.ParenthesizedContext ctx) {
        return ctx.getText();
    }

    /**
     * Returns the INT token as an Integer, or null when the digits do not fit in an int.
     */
    @Override
    public Object visitUnit(ExprParser.UnitContext ctx) {
        Integer i = null;
        try {
            i = Integer.parseInt(ctx.INT().getText());


        } catch (NumberFormatException e) {

        }
    return i;

    }

    /**
     * Passes the inner expression's value through unchanged.
     */
    @Override
    public Object visitOperand(ExprParser.OperandContext ctx) {
        return visit(ctx.expression());
    }

    /**
     * Folds every element of the argument list into one accumulator, which starts at 0 for sum (in
     * any letter case) and at 1 for any other name, so any other function name behaves as product.
     * Children that are not variables, terms or pairs, such as separator tokens, are ignored.
     */
    @Override
    public Object visitSequence(ExprParser.SequenceContext ctx) {
        String function = ctx.identifier().getText();
        Object value;
        ParserRuleContext pairContext = ctx.elements();
        ParseTree pc;
        if ("sum".equalsIgnoreCase(function)) {
            value = 0;
        } else { //product
            value = 1;
        }
        int totalChildren = pairContext.getChildCount();
        for (int i = 0; i < totalChildren; i++) { //iterate over all elements in the set
            pc = pairContext.getChild(i); //pc can be a variable, a term or a pair
            if (pc instanceof ExprParser.VariableContext) {
                /*indexed variable, e.g. f[0]*/
                Object item = visit(pc);
                if (item != null) { //missing values are skipped
                    if ("sum".equalsIgnoreCase(function)) {
                        value = toDouble(value) + toDouble(item);

                    } else { //product

                        value = toDouble(value) * toDouble(item);

                    }
                }
            } else if (pc instanceof ExprParser.TermContext) {
            	/*
            	a term with a section reference is evaluated once for every row
            	*/
                if (hasSectionReference(pc)) {
                    // Covers rows 1 to maxIndex but not row 0; with maxIndex 3, the term is
                    // evaluated by new evaluators bound to rows 1, 2 and 3, and null results are
                    // left out.
                    for(int j=1;j<=this.maxIndex;j++){
                        Object item = (new ExpressionEvaluator(values, j)).visit(pc);
                        if(item!=null){
                            if ("sum".equalsIgnoreCase(function)) {
                                value = toDouble(value) + toDouble(item);
                            } else { //product
                                value = toDouble(value) * toDouble(item);
                            }
                        }
                    }
                } else {
                	/*no section reference: evaluate the term once*/
                    Object item = visit(pc);
                    if (item != null) {
                        if ("sum".equalsIgnoreCase(function)) {
                            value = toDouble(value) + toDouble(item);
                        } else { //product
                            value = toDouble(value) * toDouble(item);
                        }
                    }
                }
            } else if (pc instanceof ExprParser.PairContext) {
            	/*a range: indexed variables, numbers or field names*/
                ExprParser.PairContext pairRule = (ExprParser.PairContext) pc;
                RuleContext leftOperand = pairRule.value(0);
                RuleContext rightOperand = pairRule.value(1);
                if (leftOperand instanceof ExprParser.VariableContext && rightOperand instanceof ExprParser.VariableContext) {
                	/* Case #5 - sum(f[1]:f[5]) = f[1]+f[2]+...+f[5]*/

                    ExprParser.VariableContext vc = (ExprParser.VariableContext) leftOperand;
                    // Both bounds come from the index expressions, and the name is taken from the
                    // left side only; absent keys count as 0 for sum and 1 for product, and when
                    // the left bound exceeds the right nothing is added.
                    int value0 = toDouble(visit(vc.expression())).intValue();
                    int value1 = toDouble(visit(((ExprParser.VariableContext) rightOperand).expression())).intValue();
                    for(int j=value0;j<=value1;j++){
                        String key = vc.identifier().getText() + "[" + j + "]";
                        Object item = values.get(key);
                        if ("sum".equalsIgnoreCase(function)) {
                            value = toDouble(value) +  (item != null? toDouble(item) : 0);
                        } else { //product
                            value = toDouble(value) * (item != null? toDouble(item) : 1);
                        }
                    }
                } else if (isNumeric(leftOperand.getText()) && isNumeric(rightOperand.getText())) {
                	/*Case #6 - sum(1:13) = 1+2+3+4+5+6...+12+13*/
                    int leftOp = Integer.parseInt(leftOperand.getText());
                    int rightOp = Integer.parseInt(rightOperand.getText());
                    for (int j = leftOp; j <= rightOp; j++) {
                        if ("sum".equalsIgnoreCase(function)) {
                            value = toDouble(value) + j;
                        } else { //product
                            value = toDouble(value) * j;
                        }
                    }
                }  else if(!isNumeric(leftOperand.getText()) && !isNumeric(rightOperand.getText())){
                	/* Case #3 - sum(F1:F5) or sum(s02F1:s02F3)*/
                    String op0[] = leftOperand.getText().split("F");
                    String op1[] = rightOperand.getText().split("F");
                    int op0Int = Integer.parseInt(op0[1]);
                    int op1Int = Integer.parseInt(op1[1]);

                    for (int j = op0Int; j <= op1Int; j++) {
                        if(op0[0].length()>0){
                        	/*Case #4 - sum(s02F1:s02F5)*/
                            if ("sum".equalsIgnoreCase(function)) {
                                // With a prefix, each field is first summed over rows 0 to
                                // maxIndex, so a product multiplies these per-field totals.
                                value = toDouble(value) + toDouble(sumAcrossRows(op0[0] + "F" + j));
                            } else { //product
                                value = toDouble(value) * toDouble(sumAcrossRows(op0[0] + "F" + j));
                            }
                        }else{
                            if ("sum".equalsIgnoreCase(function)) {
                                value = toDouble(value) + toDouble(values.get("F" + j));
                            } else { //product
                                value = toDouble(value) * toDouble(values.get("F" + j));
                            }
                        }
                    }
                }
            }
        }
        return value;
    }


    @Override
    public Object visitLiteral(ExprParser.LiteralContext ctx) {
        // Lookups go to the bare name first, then name[row], then name[maxIndex]; for example,
        // with row 2 and only F1[5] present (maxIndex 5), F1 resolves to F1[5].
        String field = ctx.getText();
        Object value;

        if (values.containsKey(field)) {
            value = values.get(field);
        } else if (values.containsKey(field + "[" + row + "]")) {
            value = values.get(field + "[" + row + "]");
        } else if (values.containsKey(field + "[" + this.maxIndex + "]")) { //falls back to the highest row if the field is not found
            value = values.get(field + "[" + this.maxIndex + "]");
        } else {
            value = null;
        }
        return value;
    }

    /**
     * Multiplies when a STAR token is present and divides otherwise; a null operand or a zero
     * divisor yields null, which the term and variable branches of sequences skip.
     */
    @Override
    public Object visitBinary(ExprParser.BinaryContext ctx) {
        Object left = visit(ctx.expression(0));
        Object right = visit(ctx.expression(1));
        if (left != null && right != null) {
            if (ctx.STAR() != null) {
                return toDouble(left) * toDouble(right);
            } else{
                if (toDouble(right) == 0)
                    return null;
                else
                    return toDouble(left) / toDouble(right);
            }
        } else {
            return null;
        }
    }

    /**
     * Unlike visitBinary, null operands count as 0 here, so 5 plus a missing value gives 5.0.
     */
    @Override
    public Object visitPairUnion(ExprParser.PairUnionContext ctx) {
        Object left;
        Object right;
        left = visit(ctx.expression(0));
        right = visit(ctx.expression(1));
        if (ctx.PLUS() != null) {
            return toDouble(left) + toDouble(right);
        } else {
        return toDouble(left) - toDouble(right);
        }
    }

    /**
     * Any value whose string form contains a colon goes to AppUtils.parseTime and is widened to
     * double; any other value must parse with Double.parseDouble, so non-numeric text throws
     * NumberFormatException.
     */
    public Double toDouble(Object value) {
        if (value == null) {
            return 0.0d;
        } else if (value.toString().contains(":")) {
            return (double)AppUtils.parseTime(value.toString());
        } else {
            return Double.parseDouble(value.toString());
        }
    }

    /**
     * Matches only unsigned digit strings of one or more characters, so signs, decimal points and
     * empty text fail.
     */
    public boolean isNumeric(String text) {
        return Pattern.matches("[0-9]+", text);
    }

    /**
     * Adds key[0] through key[maxIndex] inclusive and treats absent entries as 0; for example,
     * maxIndex 2 with only x[1]=4 present gives 4.0.
     */
    public Object sumAcrossRows(String key) {
        String index;
        double sum = 0;
        Object value;
        for (int i = 0; i <= this.maxIndex; i++) {
            index = "[" + i + "]";
            value = values.get(key + index);
            sum = sum + (value != null ? toDouble(value) : 0);
        }
        return sum;
    }
    /**
     * Parses the FLOAT token to a Double and returns null if parsing fails.
     */
    @Override
    public Double visitEmpty(ExprParser.EmptyContext ctx) {
        Double d = null;
        try {
            d = Double.parseDouble(ctx.FLOAT().getText());


        } catch (NumberFormatException e) {

        }
        return d;
    }
}
