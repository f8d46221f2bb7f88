/*
 * Generates Java code for concat(). Each argument is compiled to a character sequence and appended
 * to one FastStringBuffer, whose variable name is returned. compileToItem wraps that buffer in a
 * new StringValue.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Concat;
import net.sf.saxon.om.FastStringBuffer;

public class ConcatCompiler extends SingletonExpressionCompiler  {

    public String compileToItem(CompilerService compiler, Expression expr) {
        return "new StringValue(" + compileToCharSequence(compiler, expr) + ")";
    }

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        Concat exp = (Concat)expr;
        int id = compiler.getUniqueNumber();
        String buffVar = "sb" + id;
        // The initial capacity allows 20 characters per argument; for example, three arguments
        // give a buffer of 60.
        int estimate = 20 * exp.getNumberOfArguments();
        compiler.declare(FastStringBuffer.class, buffVar, "new FastStringBuffer(" + estimate + ")", true);
        for (int i=0; i<exp.getNumberOfArguments(); i++) {
            Expression arg = exp.getArguments()[i];
            String cs = compiler.compileToCharSequence(arg);
            // An argument that compiles to the text "null" contributes nothing, so no append is
            // emitted for it.
            if (!"null".equals(cs)) {
                compiler.emit(buffVar + ".append(" + cs + ");");
            }
        }
        return buffVar;
    }

}
