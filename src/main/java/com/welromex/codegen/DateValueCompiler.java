/*
 * Turns a constant date value into Java source text for a DateValue constructor call that rebuilds
 * it.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DateValue;

/**
* This class handles compilation of a DateValue value.
*/

public class DateValueCompiler extends ValueCompiler {

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = value.getTypeLabel();
        String t = "";
        // The type argument is added only when the label is not xs:date; otherwise the call has
        // four arguments.
        if (!(type.equals(BuiltInAtomicType.DATE))) {
            t = ", " + compiler.compileItemType(type);
        }
        DateValue dt = (DateValue)value;
        // For example, a date with year 2001, month 5, day 9 and timezone 60 yields "new
        // DateValue(2001, (byte)5, (byte)9, 60)".
        return "new DateValue(" + dt.getYear() +
                ", " + "(byte)" + dt.getMonth() +
                ", " + "(byte)" + dt.getDay() +
                ", " + dt.getTimezoneInMinutes() +
                t +
                ")";
    }

    
}
