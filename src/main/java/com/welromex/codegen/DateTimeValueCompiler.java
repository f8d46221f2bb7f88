/*
 * Turns a constant xs:dateTime value, or a value of a type labelled otherwise, into Java source
 * text for a constructor call that rebuilds the same value at runtime.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DateTimeValue;

/**
* This class handles compilation of a DateTimeValue value.
*/

public class DateTimeValueCompiler extends ValueCompiler {

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = value.getTypeLabel();
        String t = "";
        // For a plain xs:dateTime, t stays empty and the constructor gets eight arguments; any
        // other type label adds a ninth argument with the compiled type.
        if (!(type.equals(BuiltInAtomicType.DATE_TIME))) {
            t = ", " + compiler.compileItemType(type);
        }
        DateTimeValue dt = (DateTimeValue)value;
        // Month, day, hour, minute and second are written as byte casts, so a month of 3 becomes
        // "(byte)3". Year, microsecond and timezone minutes are written as plain numbers.
        return "new DateTimeValue(" + dt.getYear() +
                ", " + "(byte)" + dt.getMonth() +
                ", " + "(byte)" + dt.getDay() +
                ", " + "(byte)" + dt.getHour() +
                ", " + "(byte)" + dt.getMinute() +
                ", " + "(byte)" + dt.getSecond() +
                ", " + dt.getMicrosecond() +
                ", " + dt.getTimezoneInMinutes() +
                t +
                ")";
    }

}
