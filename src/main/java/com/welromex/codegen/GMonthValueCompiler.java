/*
 * Turns a constant gMonth value into Java source calling the GMonthValue constructor, with the
 * month cast to byte and the timezone in minutes.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.GMonthValue;

/**
 * A compiler for constant values of type gMonth
 */
public class GMonthValueCompiler extends ValueCompiler {
    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = value.getTypeLabel();
        String t = "";
        // A type argument is added only for a label other than built-in gMonth. For example, month
        // 12 with timezone -300 gives new GMonthValue((byte)12, -300).
        if (!type.equals(BuiltInAtomicType.G_MONTH)) {
            t = ", " + compiler.compileItemType(type);
        }
        GMonthValue dt = (GMonthValue)value;
        return "new GMonthValue((byte)" +
                dt.getMonth() + ", " +
                dt.getTimezoneInMinutes() + t + ")";
    }
}
