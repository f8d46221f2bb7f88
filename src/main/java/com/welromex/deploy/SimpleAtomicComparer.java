package com.welromex.deploy;

import net.sf.saxon.value.AtomicValue;

/**
 * A comparison between two atomic values, generated for a general comparison whose operands
 * may both hold several items. It is applied by CompiledUserQuery.generalCompare.
 */

public interface SimpleAtomicComparer {

    /**
     * Compare two atomic values
     * @param v0 the value from the first operand
     * @param v1 the value from the second operand
     * @return true if the comparison holds for this pair
     */

    public boolean compare(AtomicValue v0, AtomicValue v1);
}
