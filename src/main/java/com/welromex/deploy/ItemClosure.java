package com.welromex.deploy;

import net.sf.saxon.expr.EvaluableItem;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.EmptyIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Value;

/**
 * The value of a variable bound to a single item whose evaluation is deferred: the item is
 * computed when the value is first needed, and kept for every later use.
 */

public class ItemClosure extends Value {

    private EvaluableItem evaluable;
    private XPathContext context;
    private Item item;
    /**
     * Kept apart from item because null, meaning empty, is a valid result. Testing item == null
     * instead would evaluate again on every call.
     */
    private boolean evaluated;

    /**
     * Create a closure
     * @param evaluable the code that computes the item
     * @param context the dynamic context in which the item is computed
     * @param primitiveType the static primitive item type of the value (not needed at run time)
     */

    public ItemClosure(EvaluableItem evaluable, XPathContext context, int primitiveType) {
        this.evaluable = evaluable;
        // The context is held until the first call, and the item is computed in this context, not
        // the caller's.
        this.context = context;
    }

    /**
     * Iterate over the value: the item, or nothing if it is empty
     */

    public SequenceIterator iterate() throws XPathException {
        if (!evaluated) {
            item = evaluable.evaluateItem(context);
            evaluated = true;
        }
        return (item == null ? (SequenceIterator)EmptyIterator.getInstance() : SingletonIterator.makeIterator(item));
    }
}
