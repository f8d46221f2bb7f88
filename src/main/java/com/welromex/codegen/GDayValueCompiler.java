/*
 * Turns a constant gDay value into Java source that rebuilds it through the GDayValue constructor,
 * with the day cast to byte and the timezone in minutes.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.GDayValue;

/**
 * A compiler for constant values of type gDay
 */
public class GDayValueCompiler extends ValueCompiler {
    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = value.getTypeLabel();
        String t = "";
        // A trailing type argument is added only for a label other than built-in gDay. For
        // example, day 5 with timezone 60 gives new GDayValue((byte)5, 60).
        if (!type.equals(BuiltInAtomicType.G_DAY)) {
            t = ", " + compiler.compileItemType(type);
        }
        GDayValue dt = (GDayValue)value;
        return "new GDayValue((byte)" +
                dt.getDay() + ", " +
                dt.getTimezoneInMinutes() + t + ")";
    }
}
