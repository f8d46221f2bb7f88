/*
 * Turns a time value into Java source text that rebuilds it as a constant.
 */
package com.welromex.codegen;

import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.TimeValue;

/**
 * Class to compile a TimeValue
 */

public class TimeValueCompiler extends ValueCompiler {

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        TimeValue tv = (TimeValue)value;
        // For 13:05:30.25 at +01:00 this yields new TimeValue((byte)13, (byte)5, (byte)30, 250000,
        // 60).
        return "new TimeValue((byte)" +
                tv.getHour() +
                ", (byte)" + tv.getMinute() +
                ", (byte)" + tv.getSecond() +
                ", " + tv.getMicrosecond() +
                ", " + tv.getTimezoneInMinutes() +
                ")";
    }

}
