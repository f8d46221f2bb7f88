/*
 * Generates Java source that puts the nodes delivered by a compiled base-expression iterator into
 * document order, wrapping that iterator in a DocumentOrderIterator whose comparer is chosen to
 * match the DocumentSorter's own comparer.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.DocumentSorter;
import net.sf.saxon.sort.GlobalOrderComparer;
import net.sf.saxon.sort.LocalOrderComparer;
import net.sf.saxon.sort.NodeOrderComparer;

/**
 * Compiler for a DocumentSorter expression, which sorts and de-duplicates a sequence
 * of nodes into document order.
 */

public class DocumentSorterCompiler extends SequenceExpressionCompiler {

    public DocumentSorterCompiler() {
    }

    /**
     * Returns the name of a newly declared SequenceIterator variable.
     */
    public String compileToIterator(CompilerService compiler, Expression expression) {
        DocumentSorter exp = (DocumentSorter)expression;
        Expression base = exp.getBaseExpression();
        NodeOrderComparer comp = exp.getComparer();
        String compExp;
        // Only these two comparer kinds can be written as source text; any other comparer,
        // including null, makes compilation fail with an exception.
        if (comp instanceof LocalOrderComparer) {
            compExp = "LocalOrderComparer.getInstance()";
        } else if (comp instanceof GlobalOrderComparer) {
            compExp = "GlobalOrderComparer.getInstance()";
        } else {
            throw new UnsupportedOperationException("Unknown kind of document order comparer");
        }
        // The base iterator is compiled before the declaration below, so its generated code
        // appears earlier in the output.
        String baseIter = compiler.compileToIterator(base);
        String var = "s" + compiler.getUniqueNumber();
        compiler.declare(SequenceIterator.class, var, "new DocumentOrderIterator(" + baseIter + ", " + compExp + ")", true);
        return var;
    }
}
