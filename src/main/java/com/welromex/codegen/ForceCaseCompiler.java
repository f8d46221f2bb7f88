/*
 * Generates Java code for upper-case and lower-case calls, producing either a String variable or a
 * StringValue variable. Both paths compile the single argument to an item. When that argument may
 * be empty, the generated code tests it for null and yields the empty string instead.
 * getValueExpression supplies the shared conversion text, chosen by the function's opcode.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.ForceCase;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

/**
 * Compile a fn:upper-case or fn:lower-case function call down to Java code
 */

public class ForceCaseCompiler extends SingletonExpressionCompiler {


    /**
     * Returns the name of a String variable made from the function name, turned into a valid Java
     * name, plus a unique number.
     */
    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        ForceCase exp = (ForceCase)expr;
        Expression[] operands = exp.getArguments();
        int operator = exp.getDetails().opcode;
        int n = compiler.getUniqueNumber();
        String resultVar = compiler.makeValidJavaName(exp.getDetails().name) + n;
        boolean conditional = false;

        String argVar = compiler.compileToItem(operands[0]);
        // For a possibly empty argument, the variable is declared without a value and an if/else
        // is opened. The else branch is closed only after the converted value is assigned.
        if (Cardinality.allowsZero(operands[0].getCardinality())) {
            conditional = true;
            compiler.declare(String.class, resultVar, null, false);
            compiler.emit( "if (" + argVar + " == null) {");
            compiler.emit( resultVar + " = \"\";");
            compiler.emit( "} else {");
        }

        // This runs on both paths, so an unsupported opcode fails during compilation, before any
        // code is emitted for the conversion.
        String valueExpression = getValueExpression(operator, argVar);
        if (conditional) {
            compiler.assign(resultVar, valueExpression);
            compiler.emit( "}");
        } else {
            compiler.declare(String.class, resultVar, valueExpression, true);
        }

        return resultVar;
    }

    /**
     * The opcode selects upper-case or lower-case. Any other opcode throws
     * UnsupportedOperationException at compile time.
     */
    private String getValueExpression(int operator, String argVar) {
        String valueExpression;
        switch (operator) {
        case ForceCase.UPPERCASE: // upper-case
            // The generated call passes no locale, so case mapping follows the default locale of
            // the JVM that runs the compiled code.
            valueExpression = argVar + ".getStringValue().toUpperCase()";
            break;
        case ForceCase.LOWERCASE: // lower-case
            valueExpression = argVar + ".getStringValue().toLowerCase()";
            break;
        default:
            throw new UnsupportedOperationException("Unrecognized case operator " + operator);
        }
        return valueExpression;
    }

    /**
     * Mirrors compileToCharSequence, but wraps the converted string in a StringValue. An empty
     * argument gives StringValue.EMPTY_STRING rather than a Java empty string.
     */
    public String compileToItem(CompilerService compiler, Expression expr) {
        ForceCase exp = (ForceCase)expr;
        Expression[] operands = exp.getArguments();
        int operator = exp.getDetails().opcode;

        int n = compiler.getUniqueNumber();
        String resultVar = compiler.makeValidJavaName(exp.getDetails().name) + n;
        boolean conditional = false;

        String argVar = compiler.compileToItem(operands[0]);
        if (Cardinality.allowsZero(operands[0].getCardinality())) {
            conditional = true;
            compiler.declare(StringValue.class, resultVar, null, false);
            compiler.emit( "if (" + argVar + " == null) {");
            compiler.emit( resultVar + " = StringValue.EMPTY_STRING;");
            compiler.emit( "} else {");
        }

        // This reuses the same conversion text, so both output forms stay in step for every
        // opcode.
        String valueExpression = "StringValue.makeStringValue(" + getValueExpression(operator, argVar) + ")";
        if (conditional) {
            compiler.assign(resultVar, valueExpression);
            compiler.emit( "}");
        } else {
            compiler.declare(StringValue.class, resultVar, valueExpression, true);
        }

        return resultVar;
    }



}
