/*
 * Formulas of form fields: arithmetic over field values and numbers, and the sum or product of a
 * list of elements. ExpressionEvaluator computes a value from the tree, ExprNameCollector lists the
 * fields it uses. Token types 1-15 are those of the first commit's ExprLexer.
 */
grammar Expr;

expression
    : '(' expression ')'                        # Operand
    | expression (STAR | SLASH) expression      # Binary
    | expression (PLUS | MINUS) expression      # PairUnion
    | identifier '(' elements ')'               # Sequence
    | value                                     # SignedTerm
    ;

// sum(f[1], F2*F3, F1:F5): an indexed variable (a name then '[') stands as an element by
// itself, any other expression as a term; a range of values is a pair
elements
    : (pair | {_input.LA(2) == T__2}? value | term) (COMMA (pair | {_input.LA(2) == T__2}? value | term))*   # PairSum
    ;

pair
    : value COLON value
    ;

term
    : expression
    ;

value
    : identifier '[' expression ']'             # Variable
    | identifier                                # Literal
    | INT                                       # Unit
    | FLOAT                                     # Empty
    | STRING                                    # Parenthesized
    ;

identifier
    : ID
    ;

PLUS : '+' ;
MINUS : '-' ;
STAR : '*' ;
SLASH : '/' ;
COLON : ':' ;
COMMA : ',' ;
INT : DIGIT+ ;
ID : [a-zA-Z_] [a-zA-Z_0-9]* ;
WS : [ \t\r\n]+ -> skip ;
FLOAT : DIGIT+ '.' DIGIT* | '.' DIGIT+ ;
STRING : '"' ~'"'* '"' ;
fragment DIGIT : [0-9] ;
