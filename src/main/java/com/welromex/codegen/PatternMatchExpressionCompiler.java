/*
 * Compiles a pattern-match expression into Java that casts the context item to a node and tests it
 * against the expression's pattern.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PatternMatchExpression;
import net.sf.saxon.pattern.Pattern;

/**
 * A Compiler for PatternMatchExpression expressions
 */
public class PatternMatchExpressionCompiler extends ToBooleanCompiler  {

    /**
     * Convert the expression to Java code that returns an effective boolean value
     * */
    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        PatternMatchExpression exp = (PatternMatchExpression)expr;
        int n = compiler.getUniqueNumber();
        String booleanVar = "b" + n;
        // The variable starts true because PatternCompiler only ANDs into it or sets it to false.
        compiler.declare(boolean.class, booleanVar, "true", false);
        String nodeVar = "node" + n;
        compiler.emit("NodeInfo " + nodeVar + " = " + "(NodeInfo)" + compiler.getContextItemVariableName() + ";");
        Pattern pat = exp.getPattern();
        PatternCompiler.compileToEffectiveBooleanValue(compiler, nodeVar, pat, booleanVar);
        // The ReturnAction decides whether the flag is assigned, declared or returned, and its
        // variable name is the result.
        compiler.emit(result.output(compiler, booleanVar));
        return result.getVariableName();
    }
}
