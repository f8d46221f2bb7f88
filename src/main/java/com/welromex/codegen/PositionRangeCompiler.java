/*
 * Generates Java source for a position-range test as a boolean. It compiles the bound expressions
 * to items, builds a comparison against the context position variable, emits it through the return
 * action, and returns that action's variable name.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PositionRange;

public class PositionRangeCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService cc, Expression exp, ReturnAction action) {
        PositionRange expr = (PositionRange)exp;
        String positionValue = cc.getContextPositionVariableName();
        String minPosition = cc.compileToItem(expr.getMinPosition());
        // With no maximum, the test is either an exact match or an open-ended lower bound.
        if (expr.getMaxPosition() == null) {
            if (expr.isMaxSameAsMin()) {
                cc.emit(action.output(cc,
                    positionValue + ".equals(" + minPosition + ")"));
            } else {
                cc.emit(action.output(cc,
                    positionValue + ".compareTo(" + minPosition + ") >= 0"));
            }
        } else {
            String maxPosition = cc.compileToItem(expr.getMaxPosition());
            // Both bounds are inclusive: min 2 and max 4 accept positions 2, 3 and 4.
            cc.emit(action.output(cc,
                positionValue + ".compareTo(" + minPosition + ") >= 0 && " +
                positionValue + ".compareTo(" + maxPosition + ") <= 0"));
        }
        return action.getVariableName();
    }
}
