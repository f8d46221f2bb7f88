/*
 * Turns a constant gYearMonth value into Java source calling the GYearMonthValue constructor, with
 * the year as an int, the month cast to byte and the timezone in minutes.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.GYearMonthValue;

/**
 * A compiler for constant values of type gYearMonth
 */
public class GYearMonthValueCompiler extends ValueCompiler {
    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = value.getTypeLabel();
        String t = "";
        // A type argument is appended only for a non-built-in label. For example, year 2000, month
        // 6 and timezone 0 give new GYearMonthValue(2000, (byte)6, 0).
        if (!type.equals(BuiltInAtomicType.G_YEAR_MONTH)) {
            t = ", " + compiler.compileItemType(type);
        }
        GYearMonthValue dt = (GYearMonthValue)value;
        return "new GYearMonthValue(" +
                dt.getYear() + ", " +
                "(byte)" + dt.getMonth() + ", " +
                dt.getTimezoneInMinutes() + t + ")";
    }
}
