package com.welromex.codegen;

import net.sf.saxon.expr.Expression;

/**
 * A Compiler for position() expressions
 */
public class PositionCompiler extends SingletonExpressionCompiler {

    /**
     * Generate Java code to evaluate the expression in "item" form, that is, return an object of
     * a type that is a subtype of net.sf.saxon.om.Item.
     * @param compiler The CompilerService class which provides helper routines to the Compiler
     * @param expr The expression whose value is required
     * @return the name of a Java variable containing the result of the expression.
     */
    public String compileToItem(CompilerService compiler, Expression expr) {
        // A name ending in ".position()" is a call that yields a number rather than an Item, so it
        // is wrapped in Int64Value. Any other name is returned unchanged.
        String v = compiler.getContextPositionVariableName();
        if (v.endsWith(".position()")) {
            return "new Int64Value(" + v + ")";
        } else {
            return v;
        }
    }

}
