/*
 * Generates Java source text for a slice expression: it compiles the base sequence to an iterator
 * and the position bounds to items, then declares a SequenceIterator variable built by
 * PositionIterator.make over that range. The variable's name is returned for later generated code.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PositionRange;
import net.sf.saxon.expr.SliceExpression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.NumericValue;

/**
 * Compiler for a slice expression: the selected positions of the base sequence are
 * delivered by a PositionIterator.
 */

public class SliceExpressionCompiler extends SequenceExpressionCompiler {

    /**
     * The cast assumes expr is always a SliceExpression.
     */
    public String compileToIterator(CompilerService localizer, Expression expr) {
        SliceExpression e = (SliceExpression) expr;
        Expression base = e.getBaseExpression();
        PositionRange range = e.getPositionRange();

        // The unique number keeps names distinct across compiled slices, e.g. 7 gives "slice7".
        int num = localizer.getUniqueNumber();
        String name = "slice" + num;
        String iter = localizer.compileToIterator(base);
        // The minimum is compiled once and used by all three branches.
        String from = localizer.compileToItem(range.getMinPosition());
        // A single position passes the same bound twice, e.g. position 3 yields make(iter, 3, 3).
        if (range.isMaxSameAsMin()) {
            // if the max is the same as the min, we're testing a particular position
            localizer.declare(SequenceIterator.class, name,
                    "PositionIterator.make(" + iter + ", " +
                    "(int)" + localizer.cast(from, NumericValue.class) + ".longValue(), " +
                    "(int)" + localizer.cast(from, NumericValue.class) + ".longValue()" +
                    ")",
                    true);
        } else if (range.getMaxPosition() == null) {
            // With no maximum, Integer.MAX_VALUE serves as the upper bound.
            localizer.declare(SequenceIterator.class, name,
                    "PositionIterator.make(" + iter + ", " +
                     "(int)" + localizer.cast(from, NumericValue.class) + ".longValue(), " +
                     "Integer.MAX_VALUE)",
                    true);
        } else {
            // The maximum is compiled only here, where it exists.
            String to = localizer.compileToItem(range.getMaxPosition());
            // The generated (int) casts truncate long positions outside int range.
            localizer.declare(SequenceIterator.class, name,
                    "PositionIterator.make(" + iter + ", " +
                     "(int)" + localizer.cast(from, NumericValue.class) + ".longValue(), " +
                     "(int)" + localizer.cast(to, NumericValue.class) + ".longValue()" +
                     ")",
                    true);
        }
        return name;
    }

}
