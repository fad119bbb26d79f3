/*
 * Default visitor in which each listed method just visits the node's children and returns the
 * result combined by the ANTLR base class, so a subclass overrides only the rules it needs to
 * evaluate.
 */
package in.dorsanex.effortplus.a4;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

public abstract class ExprBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements ExprVisitor<T> {

	@Override
	public T visitParenthesized(ExprParser.ParenthesizedContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitSignedTerm(ExprParser.ExpressionContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitPairSum(ExprParser.PairSumContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitPair(ExprParser.PairContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitTerm(ExprParser.TermContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitIdentifier(ExprParser.IdentifierContext ctx) {
		return visitChildren(ctx);
	}

}
