package com.welromex.deploy;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * A CompiledClosure that can be read again: the items are read from the iterator once, when
 * the value is first needed, and kept for every later use.
 */

public class CompiledMemoClosure extends CompiledClosure {

    private CompiledClosure base;
    private SequenceExtent extent;

    /**
     * Create a closure
     * @param iterator the iterator that delivers the items of the value
     * @param primitiveType the static primitive item type of the value
     * @param cardinality the static cardinality of the value
     */

    public CompiledMemoClosure(SequenceIterator iterator, int primitiveType, int cardinality) {
        super(iterator, primitiveType, cardinality);
    }

    /**
     * Create a closure that keeps the items of another closure, so that they can be read again
     * @param base the closure whose items are to be kept
     */

    public CompiledMemoClosure(CompiledClosure base) {
        // With a base, the inherited iterator is null. iterate() then reads only the base and
        // never calls super.iterate().
        super(null, base.primitiveType, base.cardinality);
        this.base = base;
    }

    /**
     * Iterate over the items of the value
     */

    public SequenceIterator iterate() throws XPathException {
        if (extent == null) {
            // Built on the first call only. That call reads the whole sequence, even if the caller
            // wants just the first item, and it uses up the first iteration of the base.
            extent = new SequenceExtent(base == null ? super.iterate() : base.iterate());
        }
        return extent.iterate();
    }
}
