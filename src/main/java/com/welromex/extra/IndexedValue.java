package com.welromex.extra;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * The value of a variable that is to be searched repeatedly: it holds the whole sequence
 * delivered by an iterator, so that it can be read as often as needed.
 */

public class IndexedValue extends Value {

    private SequenceExtent extent;

    /**
     * Create an IndexedValue holding all the items of a sequence
     * @param iterator the iterator over the sequence, which is read to the end
     */

    public IndexedValue(SequenceIterator iterator) throws XPathException {
        // Reads the whole iterator here, so the iterator is used up and any error in it is thrown
        // by the constructor, not later by iterate().
        extent = new SequenceExtent(iterator);
    }

    /**
     * Iterate over the items of the value
     */

    public SequenceIterator iterate() {
        return extent.iterate();
    }
}
