/*
 * Generates Java source that turns the argument's iterator into one that delivers its items in
 * reverse order. It returns the name of the generated SequenceIterator variable.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Reverse;
import net.sf.saxon.om.SequenceIterator;

/**
  * This CompilerService class generates optimal code for the
  * reverse function
 */

public class ReverseCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expression) {
        Reverse exp = (Reverse)expression;
		Expression arg = exp.getArguments()[0];
        int number = compiler.getUniqueNumber();
        String result = "afterReverse" + number;

        String iteratorVar = compiler.compileToIterator(arg);
        // A ReversibleIterator supplies its reverse directly; any other iterator is first buffered
        // into a SequenceExtent, which is then iterated backwards.
        compiler.declare(sequenceIteratorClass, result,
            "(" + iteratorVar + " instanceof ReversibleIterator ? " +
                    "((ReversibleIterator)" + iteratorVar + ").getReverseIterator() : " +
                     "new SequenceExtent(" + iteratorVar + ").reverseIterate()" +
                ")", true);
        return result;
    }

    static Class sequenceIteratorClass = SequenceIterator.class;

}
