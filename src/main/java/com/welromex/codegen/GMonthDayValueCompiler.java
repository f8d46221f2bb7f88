/*
 * Turns a constant gMonthDay value into Java source calling the GMonthDayValue constructor, with
 * month and day cast to byte and the timezone in minutes.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.GMonthDayValue;

/**
 * A compiler for constant values of type gMonthDay
 */
public class GMonthDayValueCompiler extends ValueCompiler {
    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = value.getTypeLabel();
        String t = "";
        // A type argument is appended only for a non-built-in label. For example, month 2, day 29
        // and timezone 0 give new GMonthDayValue((byte)2, (byte)29, 0).
        if (!type.equals(BuiltInAtomicType.G_MONTH_DAY)) {
            t = ", " + compiler.compileItemType(type);
        }
        GMonthDayValue dt = (GMonthDayValue)value;
        return "new GMonthDayValue((byte)" +
                dt.getMonth() + ", " +
                "(byte)" + dt.getDay() + ", " +
                dt.getTimezoneInMinutes() + t + ")";
    }
}
