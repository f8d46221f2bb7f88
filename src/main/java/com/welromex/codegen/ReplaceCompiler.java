/*
 * Generates Java source that evaluates replace() on one item and returns the name of a generated
 * variable holding the StringValue result. The input and the replacement are compiled to char
 * sequences first. The pattern comes either from the regular expression already compiled into the
 * Replace expression, or from code that compiles it at run time, and only the run-time case adds a
 * zero-length-match check. Every path then emits a check of the replacement string before the
 * final replace call.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Replace;
import net.sf.saxon.java.JRegularExpression;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.value.StringValue;

/**
  * This CompilerService class attempts to generate optimal code for the
  * replace() function
 */

public class ReplaceCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expression) {

		Replace exp = (Replace)expression;
		Expression[] args = exp.getArguments();

        // One number suffixes every generated name here, e.g. number 5 gives regex5, msg5 and
        // rep5.
        int number = compiler.getUniqueNumber();

        String argVar = compiler.compileToCharSequence(args[0]);
        String repVar = compiler.compileToCharSequence(args[2]);

        String patternVar;

        if (exp.getCompiledRegularExpression() != null) {
            // Optimize the case where the regular expression is static

            JRegularExpression jregex = (JRegularExpression)exp.getCompiledRegularExpression();
            String translated = jregex.getJavaRegularExpression();
            int flagBits = jregex.getFlagBits();
            // The translated Java pattern and its flag bits go to the compiler service, which
            // returns the name of the variable holding the compiled pattern.
            patternVar = compiler.compileRegularExpression(translated, flagBits);
        
        } else {
            // Deal with the case where the regular expression is dynamic
            
            String regexVar = compiler.compileToCharSequence(args[1]);
            String flagsVar;
            if (exp.getNumberOfArguments()==4) {
                flagsVar = compiler.compileToCharSequence(args[3]);
            } else {
                // With no flags argument, the emitted call gets an empty string literal as its
                // flags.
                flagsVar = "\"\"";
            }

            patternVar = "regex" + number;

            compiler.declare(regularExpressionClass, patternVar,
                    "config.getPlatform().compileRegularExpression("
                    + regexVar + ", config.getXMLVersion(), 0, " + flagsVar + ")", true);

            // check at run-time that the regular expression does not match a zero-length string

            compiler.emit("if (" + patternVar + ".matches(\"\")) {");
            compiler.emitDynamicError("The regular expression in replace() must not be one that matches a zero-length string",
                "FORX0003");
            compiler.emit("}");

        }

        // check at run-time that the replacement string is valid

        String msgVar = "msg" + number;

        // checkReplacement yields null for an acceptable replacement and a message otherwise, and
        // that message becomes the text of the FORX0004 error.
        compiler.declare(stringClass, msgVar,
                        "Replace.checkReplacement(" + repVar + ")", true);
	    compiler.emit("if (" + msgVar + " != null ) {");
        compiler.emit("dynamicError(" + msgVar + ", \"FORX0004\", "
                        + compiler.getContextVariableName() + ");");
        compiler.emit("}");

        String rep = "rep" + number;
        return compiler.declare(stringValueClass, rep,
                    "StringValue.makeStringValue(" + patternVar +
                            ".replace(" + argVar + ", " + repVar + "))", true);
    }

    /**
     * Class objects given to declare as the Java types of the generated variables.
     */
    static Class regularExpressionClass = RegularExpression.class;
    static Class stringClass = String.class;
    static Class stringValueClass = StringValue.class;


}
