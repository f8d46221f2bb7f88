/*
 * Generates Java code that tests whether the first argument of fn:matches contains a match for a
 * pattern. If a compiled pattern is already on the expression, it is reused; otherwise the
 * generated code compiles the pattern at run time from the evaluated pattern and flags arguments.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Matches;
import net.sf.saxon.java.JRegularExpression;
import net.sf.saxon.regex.RegularExpression;

/**
 * Expression compiler for the fn:matches() function.
 */

public class MatchesCompiler extends ToBooleanCompiler {

    /**
      * Generate Java code to evaluate the expression, returning the effective
      * boolean value of the result sequence.
      *
      * @return the name of the variable holding the boolean result
      */

    public String compileToEffectiveBooleanValue(CompilerService compiler,
                                           Expression expr, ReturnAction result) {
        Matches exp = (Matches)expr;
        Expression[] args = exp.getArguments();

        int number = compiler.getUniqueNumber();

        String argVar = compiler.compileToCharSequence(args[0]);
        String patternVar;

        // A precompiled pattern is cast to JRegularExpression, and its translated Java source and
        // flag bits are passed on instead of the original arguments.
        if (exp.getCompiledRegularExpression() != null) {
            JRegularExpression jregex = (JRegularExpression)exp.getCompiledRegularExpression();
            String translated = jregex.getJavaRegularExpression();
            int flagBits = jregex.getFlagBits();
            patternVar = compiler.compileRegularExpression(translated, flagBits);
        } else {
            String regexVar = compiler.compileToCharSequence(args[1]);
            String flagsVar;
            if (exp.getNumberOfArguments()==3) {
                flagsVar = compiler.compileToCharSequence(args[2]);
            } else {
                // With only two arguments, the flags default to an empty string literal.
                flagsVar = "\"\"";
            }
            patternVar = "regex" + number;
            compiler.declare(RegularExpression.class
                    , patternVar, "config.getPlatform().compileRegularExpression(" +
                    regexVar + ", config.getXMLVersion(), 0, " + flagsVar + ")", true);
        }
        // The match test is handed to the ReturnAction as its expression, and that action's
        // variable name is what this method returns.
        compiler.emit(
                result.output(compiler, patternVar + ".containsMatch(" + argVar + ')'));
        return result.getVariableName();
    }

}
