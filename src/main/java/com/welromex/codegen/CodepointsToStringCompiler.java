/*
 * Generates Java code for a codepoints-to-string call. The argument is compiled to an iterator,
 * and a freshly numbered local holds the StringValue built from those codepoints with the runtime
 * context.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.CodepointsToString;
import net.sf.saxon.value.StringValue;

public class CodepointsToStringCompiler extends SingletonExpressionCompiler {


    public String compileToItem(CompilerService compiler, Expression expr) {
        CodepointsToString exp = (CodepointsToString)expr;
        String invar = compiler.compileToIterator(exp.getArguments()[0]);
        String outvar = "chars" + compiler.getUniqueNumber();
        compiler.declare(StringValue.class, outvar, "StringValue.makeStringValue(CodepointsToString.unicodeToString(" +
                        invar + ", " + compiler.getContextVariableName() + "))", true);
        return outvar;
    }


}
