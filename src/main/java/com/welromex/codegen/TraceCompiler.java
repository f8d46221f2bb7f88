/*
 * Compiles trace() so that every output mode first emits code that prints the label to standard
 * error. It then compiles the first argument in that same mode, so the traced value passes through
 * unchanged. The print statement is emitted before any code for the value.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.Trace;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * Compile a trace() call, generating compiled trace calls
 */

public class TraceCompiler extends ExpressionCompiler {

    public void compilePush(CompilerService compiler, Expression expr) {
        outputLabel(expr, compiler);
        compiler.compilePush(((Trace)expr).getArguments()[0]);
    }

    private void outputLabel(Expression expr, CompilerService compiler) {
        Trace exp = ((Trace)expr);
        Expression labelExp = exp.getArguments()[1];
        // A string literal label is printed as an escaped Java constant. Any other label,
        // including a literal that is not a string, is compiled to an item and its string value is
        // printed at run time.
        Value labelVal = (labelExp instanceof Literal ? ((Literal)labelExp).getValue() : null);
        if (labelVal instanceof StringValue) {
            compiler.emit("System.err.println(" +
                    CompilerService.javaEscape(((StringValue)labelVal).getStringValue()) + ");");
        } else {
            String labelVar = compiler.compileToItem(labelExp);
            compiler.emit("System.err.println(" + labelVar + ".getStringValue());");
        }
    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        outputLabel(expr, compiler);
        return compiler.compileToItem(((Trace)expr).getArguments()[0]);
    }

    public String compileToIterator(CompilerService compiler, Expression expr) {
        outputLabel(expr, compiler);
        return compiler.compileToIterator(((Trace)expr).getArguments()[0]);
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction options) {
        outputLabel(expr, compiler);
        // The options are passed on unchanged, so the argument's boolean code uses the caller's
        // return action.
        return compiler.compileToEffectiveBooleanValue(((Trace)expr).getArguments()[0], options);
    }

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        outputLabel(expr, compiler);
        return compiler.compileToCharSequence(((Trace)expr).getArguments()[0]);
    }


}
