package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.Value;

/**
 * Compiler for a constant expression
 */

public class DoubleValueCompiler extends ValueCompiler{

    /**
    * Generate code for an expression to evaluate this expression and return the result
    * as a boolean.
    * @param c the compile-time context
    * @param expression the expression to be compiled
    * @param result an object the encapsulates the action to be taken with the value returned
     */

    public String compileToEffectiveBooleanValue(CompilerService c, Value expression, ReturnAction result) {
        // NaN and zero of either sign have an effective boolean value of false. Every other value,
        // including the infinities, gives true.
        c.emit(result.output(c,
                ((((DoubleValue)expression).isNaN() ||
                (((DoubleValue)expression).compareTo(0)==0)) ? "false" : "true")));
        return result.getVariableName();
    }

    /**
    * Generate code for an expression to evaluate this expression and return the result
    * as a value, using a pull model: that is, exactly one item is returned
    * @param value the expression to be compiled
    * @param c the compile-time context
     */

    public String toJavaExpression(AtomicValue value, CompilerService c) {
        double d = ((DoubleValue)value).getDoubleValue();
        AtomicType tt = value.getTypeLabel();
        // For a plain xs:double, the common values map to shared constants instead of new objects.
        if (tt.equals(BuiltInAtomicType.DOUBLE)) {
            // code used where the static type is xs:double
            if (Double.isNaN(d)) {
                return "DoubleValue.NaN";
            } else if (d==0.0) {
                // -0.0 and 0.0 are equal under ==, so only the sign bit tells them apart. For -0.0
                // the bit pattern is negative as a long.
                if (Double.doubleToLongBits(d)<0) {
                    return "DoubleValue.NEGATIVE_ZERO";
                } else {
                    return "DoubleValue.ZERO";
                }
            } else if (d==1.0) {
                return "DoubleValue.ONE";
            } else if (Double.isInfinite(d)) {
                if (d > 0) {
                    return "new DoubleValue(Double.POSITIVE_INFINITY)";
                } else {
                    return "new DoubleValue(Double.NEGATIVE_INFINITY)";
                }
            } else {
                // Double.toString gives a literal that parses back to the same double, e.g. 1.5E10
                // or 0.1.
                return "new DoubleValue(" + Double.toString(d) + ")";
            }
        } else {
            // Subtypes keep their type label. Negative zero needs no special case here because the
            // source text -0.0 evaluates to negative zero in Java.
            String t = c.compileItemType(tt);
            if (Double.isNaN(d)) {
                return "new DoubleValue(Double.NaN, " + t + ")";
            } else if (Double.isInfinite(d)) {
                if (d > 0) {
                    return "new DoubleValue(Double.POSITIVE_INFINITY, " + t + ")";
                } else {
                    return "new DoubleValue(Double.NEGATIVE_INFINITY, " + t + ")";
                }
            } else {
                return "new DoubleValue(" + Double.toString(d) + ", " + t + ")";
            }
        }
    }
}
