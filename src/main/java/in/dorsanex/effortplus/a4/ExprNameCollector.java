/*
 * Gathers the text of variables, literals and pair values from an expression parse tree into a set
 * of strings. Each binary, union and sequence node builds a fresh HashSet from its children's
 * results, so duplicates collapse and order is not kept. Unit and empty nodes return null rather
 * than an empty set, and every combining method skips null child results. Operand nodes pass their
 * inner expression's result straight through, which may be null.
 */
package in.dorsanex.effortplus.a4;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RuleContext;
import org.antlr.v4.runtime.tree.ParseTree;

import in.dorsanex.effortplus.a4.ExprParser.BinaryContext;
import in.dorsanex.effortplus.a4.ExprParser.EmptyContext;
import in.dorsanex.effortplus.a4.ExprParser.LiteralContext;
import in.dorsanex.effortplus.a4.ExprParser.OperandContext;
import in.dorsanex.effortplus.a4.ExprParser.PairContext;
import in.dorsanex.effortplus.a4.ExprParser.PairUnionContext;
import in.dorsanex.effortplus.a4.ExprParser.SequenceContext;
import in.dorsanex.effortplus.a4.ExprParser.TermContext;
import in.dorsanex.effortplus.a4.ExprParser.UnitContext;
import in.dorsanex.effortplus.a4.ExprParser.VariableContext;

public class ExprNameCollector extends ExprBaseVisitor<Set<String>> {

	/**
	 * True only when the whole string is one or more ASCII digits, e.g. "42" matches while "-3"
	 * and "1.5" do not, so signed or decimal values count as non-numeric.
	 */
	public boolean isNumeric(String s) {
		return Pattern.matches("[0-9]+", s);
	}

	@Override
	public Set<String> visitPairUnion(PairUnionContext ctx) {
		// Both sides are visited before merging; either may yield null when it is a unit or empty
		// node.
		Set<String> leftResult = visit(ctx.expression(0));
		Set<String> rightResult = visit(ctx.expression(1));

		Set<String> combinedResult = new HashSet<>();

		if (leftResult != null) {
			combinedResult.addAll(leftResult);
		}

		if (rightResult != null) {
			combinedResult.addAll(rightResult);
		}

		return combinedResult;
	}

	@Override
	public Set<String> visitSequence(SequenceContext ctx) {

		// Only the direct children of the elements rule are scanned; children that are not
		// variable, term or pair nodes, such as tokens, add nothing.
		ParserRuleContext ctxt = ctx.elements();
		Set<String> combinedResult = new HashSet<>();
		for (int i = 0; i < ctxt.getChildCount(); i++) {
			ParseTree c = ctxt.getChild(i);

			if (c instanceof VariableContext) {
				Set<String> variableResult = visit(c);
				if (variableResult != null) {
					combinedResult.addAll(variableResult);
				}
			} else if (c instanceof TermContext) {
				Set<String> variableResult = visit(c);
				if (variableResult != null) {
					combinedResult.addAll(variableResult);
				}
			} else if (c instanceof PairContext) {
				PairContext pctx = (PairContext) c;
				RuleContext pv1 = pctx.value(0);
				RuleContext pv2 = pctx.value(1);

				// Two variables contribute their identifier text rather than the whole node text.
				if (pv1 instanceof VariableContext && pv2 instanceof VariableContext) {
					VariableContext pvc1 = (VariableContext) pv1;
					VariableContext pvc2 = (VariableContext) pv2;

					String p1 = pvc1.identifier().getText();
					String p2 = pvc2.identifier().getText();

					combinedResult.add(p1);
					combinedResult.add(p2);
				} else {
					// Only pairs where neither side is a plain number contribute names
					if (!(isNumeric(pv1.getText()) && isNumeric(pv2.getText()))) {
						// For values a and 7, 7 is numeric so neither is added; for a and b both
						// texts are added as written.
						if (!isNumeric(pv1.getText()) && !isNumeric(pv2.getText())) {
							String p1 = pv1.getText();
							String p2 = pv2.getText();

							combinedResult.add(p1);
							combinedResult.add(p2);
						}
					}

				}
			}
		}
		return combinedResult;
	}

	@Override
	public Set<String> visitLiteral(LiteralContext ctx) {
		// The literal's full source text is collected as a name.
		String val = ctx.getText();
		Set<String> vals = new HashSet<String>();
		vals.add(val);
		return vals;

	}

	@Override
	public Set<String> visitVariable(VariableContext ctx) {
		String val = ctx.identifier().getText();
		Set<String> vals = new HashSet<String>();
		vals.add(val);
		return vals;
	}

	@Override
	public Set<String> visitOperand(OperandContext ctx) {
		// May return null when the inner expression is a unit or empty node.
		return visit(ctx.expression());
	}

	@Override
	public Set<String> visitUnit(UnitContext ctx) {
		// Null signals no names; every caller shown checks for it before merging.
		return null;
	}

	@Override
	public Set<String> visitBinary(BinaryContext ctx) {
		Set<String> leftResult = visit(ctx.expression(0));
		Set<String> rightResult = visit(ctx.expression(1));

		Set<String> combinedResult = new HashSet<>();

		if (leftResult != null) {
			combinedResult.addAll(leftResult);
		}

		if (rightResult != null) {
			combinedResult.addAll(rightResult);
		}

		return combinedResult;
	}

	@Override
	public Set<String> visitEmpty(EmptyContext ctx) {
		return null;
	}
}
