package com.welromex.deploy;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Value;

/**
 * The value of a variable or argument computed by compiled code, held as an iterator over its
 * items that is read only when the value is needed.
 */

public class CompiledClosure extends Value {

    /**
     * Package-private so that CompiledMemoClosure can copy the type and cardinality of another
     * closure.
     */
    SequenceIterator iterator;
    int primitiveType;
    int cardinality;
    /**
     * False until the supplied iterator has been handed out. After that, each call must start a
     * fresh iterator, since the first one may already be partly or fully read.
     */
    private boolean used;

    /**
     * Create a closure
     * @param iterator the iterator that delivers the items of the value
     * @param primitiveType the static primitive item type of the value
     * @param cardinality the static cardinality of the value
     */

    public CompiledClosure(SequenceIterator iterator, int primitiveType, int cardinality) {
        this.iterator = iterator;
        this.primitiveType = primitiveType;
        this.cardinality = cardinality;
    }

    /**
     * Iterate over the items of the value. The first call returns the iterator supplied; a
     * later call returns a new iterator over the same items.
     */

    public SequenceIterator iterate() throws XPathException {
        if (used) {
            // getAnother starts again at the first item, whatever the position of the earlier
            // iterator.
            return iterator.getAnother();
        }
        used = true;
        return iterator;
    }

    /**
     * Get the static cardinality of the value
     */

    public int getCardinality() {
        return cardinality;
    }
}
