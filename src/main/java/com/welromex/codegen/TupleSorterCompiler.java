/*
 * Generates Java source that sorts the items of a base expression by a list of sort keys and
 * yields them back as a plain sequence. It compiles the base to an iterator variable and declares
 * one comparer variable for each sort key. It then declares an array built from those comparers
 * and a sorting iterator over the base iterator and that array. Finally it declares a mapping
 * iterator that unwraps each sorted tuple, and returns that last variable's name to the caller.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.TupleSorter;

/**
 * Compiler class for TupleSorter
 */

public class TupleSorterCompiler extends SequenceExpressionCompiler {

    public TupleSorterCompiler() {
    }

    public String compileToIterator(CompilerService compiler, Expression expr) {
        TupleSorter tupleSorter = ((TupleSorter)expr);
        Expression base = tupleSorter.getBaseExpression();

        String baseIter = compiler.compileToIterator(base);

        // One number names every variable this call declares, so several sorts in the same
        // generated code don't clash.
        int n = compiler.getUniqueNumber();

        AtomicComparer[] comparers = tupleSorter.getComparators();
        for (int i=0; i<comparers.length; i++) {
            String compName = compiler.compileAtomicComparer(comparers[i]);
            compiler.declare(AtomicComparer.class, "c"+n+"_"+i, compName, true);
        }

        String comparers2 = "comparators" + n;
        FastStringBuffer clist = new FastStringBuffer(100);
        clist.append("{");
        for (int i=0; i<comparers.length; i++) {
            // The last element closes the array literal, so with n=7 and two comparers the
            // initializer becomes "{c7_0, c7_1};".
            clist.append("c" + n + "_" + i + (i==comparers.length-1 ? "};" : ", "));
        }
        compiler.declare(AtomicComparer[].class, comparers2, clist.toString(), true);

        String iterName = "sorted" + n;
        compiler.declare(SequenceIterator.class, iterName, "new SortedTupleIterator(" +
                compiler.getContextVariableName() + ", " + baseIter + ", " + comparers2 + ")", true);

         String mapperName = "unwrapped" + n;
        compiler.declare(SequenceIterator.class, mapperName,
                "new MappingIterator(" + iterName + ", TupleSorter.TupleUnwrapper.getInstance())",
                true);

        return mapperName;
    }
}
