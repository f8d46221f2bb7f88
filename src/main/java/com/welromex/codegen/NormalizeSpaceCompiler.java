package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.NormalizeSpace;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

/**
 * Compiler for the normalize-space() function
 */

public class NormalizeSpaceCompiler extends SingletonExpressionCompiler {
    public NormalizeSpaceCompiler() {}

    /**
     * Compile code to evaluate the expression as an item, and create the result variable to hold
     * the resulting item or sequence.
     *
     * @param compiler   provides access to utility methods
     * @param expression the expression to be compiled
     * @return the Java variable name that holds the compiled value of the expression
     */
    
    public String compileToItem(CompilerService compiler, Expression expression) {
        NormalizeSpace fn = (NormalizeSpace)expression;
        Expression[] operands = fn.getArguments();
        int n = compiler.getUniqueNumber();
        // The variable name is the function name made valid for Java plus the unique number, so
        // each call site gets its own variable.
        String resultVar = compiler.makeValidJavaName(fn.getDetails().name) + n;
        boolean conditional = false;

        // The zero-argument form reads the string value of the context item.
        if (operands.length == 0) {
            compiler.declare(StringValue.class, resultVar,
                "StringValue.makeStringValue(Whitespace.collapseWhitespace(" + compiler.getContextItemVariableName() + ".getStringValueCS()))", true);
        } else {
            String argVar = compiler.compileToItem(operands[0]);
            // The null test is emitted only when the argument may be empty. An empty argument
            // gives a zero-length string, not an empty sequence.
            if (Cardinality.allowsZero(operands[0].getCardinality())) {
                conditional = true;
                compiler.declare(StringValue.class, resultVar, null, false);
                compiler.emit("if (" + argVar + " == null) {");
                compiler.emit(resultVar + " = StringValue.EMPTY_STRING;");
                compiler.emit("} else {");
            }
            String valueExpression = "StringValue.makeStringValue(Whitespace.collapseWhitespace(" +
                    argVar + ".getStringValueCS()))";
            // In the conditional case the variable was declared without a value. It is assigned in
            // the else branch, and this closes the brace opened above.
            if (conditional) {
                compiler.assign(resultVar, valueExpression);
                compiler.emit("}");
            } else {
                compiler.declare(StringValue.class, resultVar, valueExpression, true);
            }
        }
        return resultVar;
    }
}
