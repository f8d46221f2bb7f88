/*
 * Emits Java source that rebuilds a year-month duration from its month count, appending the
 * compiled type only when the value's label differs from the built-in type.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.YearMonthDurationValue;

public class YearMonthDurationValueCompiler extends ValueCompiler {
    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = value.getTypeLabel();
        String t = "";
        // Subtype labels become a second argument; the built-in type stays implicit, so t remains
        // empty.
        if (!type.equals(BuiltInAtomicType.YEAR_MONTH_DURATION)) {
            t = ", " + compiler.compileItemType(type);
        }
        YearMonthDurationValue sdv = (YearMonthDurationValue)value;
        return "YearMonthDurationValue.fromMonths(" + sdv.getLengthInMonths() +
                " /*" + sdv.getStringValue() + "*/" + t + ")";
    }
}
