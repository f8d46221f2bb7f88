package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.instruct.ValueOf;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * Compile code to evaluate xsl:value-of. This compiler therefore has
 * side effects: it outputs the value of the generated content to the
 * current outputter.
 */
public class ValueOfCompiler extends PushExpressionCompiler {

    /**
     *
     * Output the expression by pushing it to
     * the current receiver
     * @param compiler  the CompilerService
     * @param expr      The expression to be output
     */

    public void compilePush(CompilerService compiler, Expression expr) {
        ValueOf exp = (ValueOf)expr;
        // Handle the case of a source that is a string literal
        Expression select = exp.getSelect();
        // A string literal is escaped at compile time and emitted directly, with no item variable.
        Value selectVal = (select instanceof Literal ? ((Literal)select).getValue() : null);
        if (selectVal instanceof StringValue) {
            String val = CompilerService.javaEscape(((StringValue)selectVal).getStringValueCS());
            compiler.emit(compiler.getOutputterVariableName() + ".characters(" + val + ", " +
                    exp.getLocationId() + ", 0);");
        } else if (Cardinality.allowsZero(select.getCardinality())) {
            String var = compiler.compileToItem(select);
            // A variable named "null" means the select is known to be empty, so nothing at all is
            // emitted.
            if (!"null".equals(var)) {
                // The runtime null test covers a select that may or may not be empty; an empty
                // select writes no characters.
                compiler.emit("if (" + var + " != null) {");
                compiler.emit(compiler.getOutputterVariableName() + ".characters(" + var + ".getStringValueCS(), " +
                        exp.getLocationId() + ", 0);");
                compiler.emit("}");
            }
        } else {
            // When the cardinality excludes zero, the item is used without a null test.
            String var = compiler.compileToItem(select);
            compiler.emit(compiler.getOutputterVariableName() + ".characters(" + var + ".getStringValueCS(), " +
                exp.getLocationId() + ", 0);");
        }
    }
}
