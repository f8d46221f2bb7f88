package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.Reverser;

/**
 * Compiler for a Reverser (implements reverse() function)
 *
 */

public class ReverserCompiler extends SequenceExpressionCompiler {


    /**
     * Return Java instructions to evaluate the expression to return an iterator
     * @param gen the compiler service
     * @param exp the Reverser to be compiled
     * @return the variable holding the iterator
	 */
    
    public String compileToIterator(CompilerService gen, Expression exp) {

        Reverser reverser = (Reverser)exp;
        Expression e1 = reverser.getBaseExpression();

        int tempn = gen.getUniqueNumber();
        String afterReverse = "afterReverse" + tempn;

        String baseIterator = gen.compileToIterator(e1);

		// The instanceof test runs in the generated code. A ReversibleIterator supplies its own
		// reverse iterator; any other iterator has the whole base sequence buffered in a
		// SequenceExtent, which is then read backwards.
		gen.declare(SequenceIterator.class, afterReverse, "("+baseIterator+" instanceof ReversibleIterator ? " +
				"((ReversibleIterator)"+baseIterator+").getReverseIterator() : " +
                    "new SequenceExtent("+baseIterator+").reverseIterate()" +
                ")", true);
        return afterReverse;
    }

}
