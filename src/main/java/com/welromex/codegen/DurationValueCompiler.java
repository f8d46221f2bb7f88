package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DurationValue;

/**
 * Compiler for a constant expression
 */

public class DurationValueCompiler extends ValueCompiler{

    public DurationValueCompiler() {
    }

    /**
    * Generate code for an expression to evaluate this expression and return the result
    * as a value, using a pull model: that is, exactly one item is returned
    * @param c the compile-time context
    * @param value the expression to be compiled
     */

    public String toJavaExpression(AtomicValue value, CompilerService c) {
                AtomicType tt = value.getTypeLabel();
                String t = "";
                // The type argument is appended only for subtypes of xs:duration.
                if (!tt.equals(BuiltInAtomicType.DURATION)) {
                    t = ", " + c.compileItemType(tt);
                }

                DurationValue dt = (DurationValue)value;
                // The sign is passed separately from the components. A zero duration has signum 0
                // and so counts as positive.
                boolean positive = dt.signum() >= 0;
                int years = dt.getYears();
                int months = dt.getMonths();
                int days = dt.getDays();
                int hours = dt.getHours();
                int minutes = dt.getMinutes();
                int seconds = dt.getSeconds();
                int microseconds = dt.getMicroseconds();
                // Example: P1DT2H becomes new DurationValue(true, 0, 0, 1, 2, 0, 0, 0).
                return "new DurationValue(" + positive + ", " + years + ", " + months + ", "
                        + days + ", " + hours + ", " + minutes + ", " + seconds + ", " + microseconds + t + ")";

    }
}
