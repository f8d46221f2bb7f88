/*
 * Turns a FloatValue into Java source text and compiles its effective boolean value as a constant.
 * For plain xs:float values, NaN, both zeros and one map to shared FloatValue constants, and
 * infinities map to Float constants. Every other finite value is rebuilt from its decimal text.
 * Values carrying a type label other than xs:float are also rebuilt, with the compiled type passed
 * in.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.Value;

/**
 * ValueCompiler generating code for a FloatValue which in the interpreter is implemented
 * using the class FloatValue
 */
public class FloatValueCompiler extends ValueCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Value expr, ReturnAction result) {
        // The effective boolean value is fixed at compile time: false for NaN and for zero, where
        // +0 and -0 both compare equal to 0, and true for any other value.
        compiler.emit(result.output(compiler, (((FloatValue)expr).isNaN() || ((FloatValue)expr).compareTo(0L)==0 ? "false" : "true")));
        return result.getVariableName();
    }

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        FloatValue dv = (FloatValue)value;
        float d = dv.getFloatValue();
        AtomicType type = dv.getTypeLabel();
        if (type.equals(BuiltInAtomicType.FLOAT)) {
            if (Float.isNaN(d)) {
                return "FloatValue.NaN";
            }
            if (d == 0.0) {
                // The sign bit separates the zeros: floatToIntBits(-0.0f) is negative as an int,
                // while +0.0f gives 0.
                if ((Float.floatToIntBits(d) < 0)) {
                    return  "FloatValue.NEGATIVE_ZERO";
                } else {
                    return "FloatValue.ZERO";
                }
            }
            if (d == 1.0) {
                return "FloatValue.ONE";
            }
            if (Float.isInfinite(d)) {
                if (d > 0) {
                    return "new FloatValue(Float.POSITIVE_INFINITY)";
                } else {
                    return "new FloatValue(Float.NEGATIVE_INFINITY)";
                }
            }
            // The cast is needed because Float.toString gives text such as "2.5", which Java reads
            // as a double: the result is "new FloatValue((float)2.5)".
            return "new FloatValue((float)" + Float.toString(d) + ")";

        } else {   // special case types
            // This branch uses no shared constants. A negative zero still keeps its sign because
            // it is written as "(float)-0.0".
            String t = "(AtomicType)" + compiler.compileItemType(type);
            if (Double.isNaN(d)) {
                return "new FloatValue(Float.NaN, " + t + ")";
            }
            if (Double.isInfinite(d)) {
                if (d > 0) {
                    return "new FloatValue(Float.POSITIVE_INFINITY, " + t + ")";
                } else {
                    return "new FloatValue(Float.NEGATIVE_INFINITY, " + t + ")";
                }
            }
            return "new FloatValue((float)" + Float.toString(d) + ", " + t + ")";
        }
    }

}
