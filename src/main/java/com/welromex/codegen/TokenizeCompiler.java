/*
 * Compiles tokenize() into a generated iterator over the tokens of its first argument. If the
 * regular expression was already compiled before code generation, its Java form and flag bits are
 * reused. Otherwise the pattern and flags are compiled when the generated code runs, and a pattern
 * that matches the empty string raises FORX0003.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Tokenize;
import net.sf.saxon.java.JRegularExpression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.regex.RegularExpression;

/**
 * Compiler for calls on the tokenize() function.
 */

public class TokenizeCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {
        Tokenize exp = (Tokenize)expr;
        Expression[] args = exp.getArguments();

        // n is taken once so that the regex and token variables share a suffix, for example regex7
        // and tok7.
        int n = compiler.getUniqueNumber();
        String argVar = compiler.compileToCharSequence(args[0]);
        String patternVar;
        if (exp.getCompiledRegularExpression() != null) {
            JRegularExpression jregex = (JRegularExpression)exp.getCompiledRegularExpression();
            String translated = jregex.getJavaRegularExpression();
            int flagBits = jregex.getFlagBits();
            patternVar = compiler.compileRegularExpression(translated, flagBits);
        } else {
            String regexVar = compiler.compileToCharSequence(args[1]);
            String flagsVar;
            if (exp.getNumberOfArguments() == 3) {
                flagsVar = compiler.compileToCharSequence(args[2]);
            } else {
                // With only two arguments, the flags are an empty Java string literal.
                flagsVar = "\"\"";
            }
            patternVar = "regex" + n;
            compiler.declare(RegularExpression.class,
                    patternVar,
                    "config.getPlatform().compileRegularExpression(" + regexVar + ", config.getXMLVersion(), 0, " + flagsVar + ")", true);

            // This check is emitted only on the run-time path.
            compiler.emit("if (" + patternVar + ".matches(\"\")) {");
            compiler.emitDynamicError(
                    "The regular expression in tokenize() must not be one that matches a zero-length string",
                    "FORX0003");
            compiler.emit("}");
        }
        String resultVar = "tok" + n;
        return compiler.declare(SequenceIterator.class, resultVar, patternVar + ".tokenize(" + argVar + ")", true);
    }
}
