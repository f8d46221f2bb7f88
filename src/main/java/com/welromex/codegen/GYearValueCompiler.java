/*
 * Turns a constant gYear value into Java source calling the GYearValue constructor with the year
 * and the timezone in minutes.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.GYearValue;

/**
 * A compiler for constant values of type gYear
 */
public class GYearValueCompiler extends ValueCompiler {
    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = value.getTypeLabel();
        String t = "";
        // A trailing type argument is added only when the label differs from built-in gYear. For
        // example, year 1999 with timezone 0 gives new GYearValue(1999, 0).
        if (!type.equals(BuiltInAtomicType.G_YEAR)) {
            t = ", " + compiler.compileItemType(type);
        }
        GYearValue dt = (GYearValue)value;
        return "new GYearValue(" +
                dt.getYear() + ", " +
                dt.getTimezoneInMinutes() + t + ")";
    }
}
