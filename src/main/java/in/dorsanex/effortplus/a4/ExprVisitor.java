package in.dorsanex.effortplus.a4;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public interface ExprVisitor<T> extends ParseTreeVisitor<T> {

	/**
	 * Visit a parse tree produced by {@link ExprParser}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitVariable(ExprParser.VariableContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParenthesized(ExprParser.ParenthesizedContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUnit(ExprParser.UnitContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOperand(ExprParser.OperandContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSignedTerm(ExprParser.ExpressionContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSequence(ExprParser.SequenceContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPairSum(ExprParser.PairSumContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEmpty(ExprParser.EmptyContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLiteral(ExprParser.LiteralContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPair(ExprParser.PairContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBinary(ExprParser.BinaryContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPairUnion(ExprParser.PairUnionContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTerm(ExprParser.TermContext ctx);

	/**
	 * Visit a parse tree produced by {@link ExprParser}.
	 * 
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIdentifier(ExprParser.IdentifierContext ctx);
}
