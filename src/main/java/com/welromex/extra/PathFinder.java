package com.welromex.extra;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.UnfailingIterator;
import net.sf.saxon.pattern.PatternFinder;
import net.sf.saxon.trans.XPathException;

/**
 * A PatternFinder that finds the nodes matching a pattern by evaluating a selection
 * expression with the document node as the context item.
 */

public class PathFinder implements PatternFinder {

    private Expression selection;

    /**
     * Create a PathFinder
     * @param selection the expression that selects the matching nodes, given the document node
     * as the context item
     */

    public PathFinder(Expression selection) {
        this.selection = selection;
    }

    /**
     * Get the expression that selects the matching nodes
     */

    public Expression getSelectionExpression() {
        return selection;
    }

    /**
     * Select the nodes in a document that match the pattern
     */

    public SequenceIterator selectNodes(DocumentInfo doc, XPathContext context) throws XPathException {
        // A minor context, so that setting the current iterator leaves the caller's context item
        // and position unchanged.
        XPathContext c2 = context.newMinorContext();
        UnfailingIterator single = SingletonIterator.makeIterator(doc);
        // Moves onto the document node, making it the context item at position 1. Without this
        // step there is no current item, and relative paths in the selection fail.
        single.next();
        c2.setCurrentIterator(single);
        return selection.iterate(c2);
    }
}
