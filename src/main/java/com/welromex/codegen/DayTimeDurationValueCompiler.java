package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DayTimeDurationValue;

/**
 * Compiler for a constant expression
 */

public class DayTimeDurationValueCompiler extends ValueCompiler{

    public DayTimeDurationValueCompiler() {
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
                // The type argument is appended only for subtypes of xs:dayTimeDuration, so a
                // plain value compiles to the shorter one-argument factory call.
                if (!tt.equals(BuiltInAtomicType.DAY_TIME_DURATION)) {
                    t = ", " + c.compileItemType(tt);
                }

                DayTimeDurationValue sdv = (DayTimeDurationValue)value;
                // The string value goes into a Java comment for readability only; the microsecond
                // count and the optional type fully determine the value.
                return "DayTimeDurationValue.fromMicroseconds(" + sdv.getLengthInMicroseconds() + "L /*"
                    + sdv.getStringValue() +  "*/" + t +  ")";

    }
}
