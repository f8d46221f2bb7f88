package com.welromex.codegen;

import java.util.HashSet;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.DistinctValues;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.value.AtomicValue;

/**
 * Compiler for the distinct-values() function
 */


public class DistinctValuesCompiler extends SequenceExpressionCompiler {


    public DistinctValuesCompiler() {
    }

    /**
    * Compile an expression that delivers a sequence of values via an iterator. The iterator
    * is intended to be optimized for the case where the caller only needs a single item;
    * if the expression returns a constant sequence, the compiler may choose to return
    * the result in a cached value.
    */

    public String compileToIterator(CompilerService compiler, Expression expression) {
        DistinctValues exp = (DistinctValues)expression;
        int n = compiler.getUniqueNumber();
        String v = "distinct" + n;
        AtomicComparer comp = exp.getAtomicComparer();
        // The comparer fixes the collation. Without a statically known comparer no comparison can
        // be generated, so compilation fails instead of falling back to some default.
        if (comp==null) {
            throw new UnsupportedOperationException("Collation must be known statically");
        }
        Expression input = exp.getArguments()[0];
        String inVar = compiler.compileToIterator(input);
        // Wrapping the input iterator removes duplicates lazily as items are pulled.
        compiler.declare(SequenceIterator.class, v,
            "new DistinctValues.DistinctIterator(" + inVar + ", " + compiler.compileAtomicComparer(comp) + ")", true);
        return v;
    }

    /**
     * Compile an expression that delivers a sequence of items (possibly nodes) by applying
     * an action to each item in the sequence in turn
     * @param expression the expression to be compiled
     * @param action an object that defines the action to be performed on each item in the sequence
     */

    public void compileAsLoop(CompilerService compiler, Expression expression, final LoopAction action) {
        DistinctValues exp = (DistinctValues)expression;
        int n = compiler.getUniqueNumber();
        final AtomicComparer comp = exp.getAtomicComparer();
        if (comp==null) {
            throw new UnsupportedOperationException("Collation must be known statically");
        }
        // Push mode keeps its own set of comparison keys. The unique number keeps the name
        // distinct when several distinct-values calls are compiled into one method.
        final String setVar = "distinctSet" + n;
        final String compVar = compiler.compileAtomicComparer(comp);
        compiler.declare(HashSet.class, setVar, "new HashSet(100)", true);
        LoopAction inner = new LoopAction(){
            public void compileAction(CompilerService c, String iterVar) {
                // Set.add returns false for a key already present, so the wrapped action runs only
                // for the first item with each key. Keys are stored rather than the items
                // themselves, so equality follows the comparer and its collation.
                c.emit("if (" + setVar + ".add(" + compVar +
                    ".getComparisonKey(" + c.cast(iterVar, AtomicValue.class) + "))) {");
                action.compileAction(c, iterVar);
                c.emit("}");
            }
        };
        compiler.compileAsLoop(exp.getArguments()[0], inner);
    }

}
