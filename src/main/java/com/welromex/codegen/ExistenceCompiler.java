/*
 * Generates a boolean test for exists() or empty() on a single argument. An argument that may hold
 * several items is compiled to an iterator, and only its first next() is examined. Otherwise the
 * argument is compiled to an item, and a null item counts as empty.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Existence;
import net.sf.saxon.value.Cardinality;

/**
 * ExistenceCompiler is able to generate bytecode to handle calls
 * to the exists() or empty() functions, which in the interpreter are implemented using
 * the class Existence
 */
public class ExistenceCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        Existence exp = (Existence)expr;
        Expression[] operands = exp.getArguments();
        final int operator = exp.getDetails().opcode;

        String javaCode;
        // A single next() call settles the answer: exists((1,2,3)) pulls only the 1, and the
        // next() != null test is true without reading 2 or 3.
        if (Cardinality.allowsMany(operands[0].getCardinality())) {
             String iter = compiler.compileToIterator(operands[0]);
             if (operator == Existence.EXISTS) {
                 javaCode = iter + ".next() != null";
             } else {
                 javaCode = iter + ".next() == null";
             }
         } else {
             final String svar = compiler.compileToItem(operands[0]);
             if (operator == Existence.EXISTS) {
                 javaCode = "(" + svar + " != null)";
             } else {
                 javaCode = "(" + svar + " == null)";
             }
         }
         // The ReturnAction turns the test into a statement, and its variable name is what the
         // caller reads.
         compiler.emit(result.output(compiler, javaCode));
         return result.getVariableName();
    }

}
