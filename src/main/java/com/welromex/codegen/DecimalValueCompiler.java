package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.Value;

/**
 * Compiler for a numeric literal expression
 */

public class DecimalValueCompiler extends ValueCompiler{

    public DecimalValueCompiler() {
    }

    /**
    * Generate code for an expression to evaluate this expression and return the result
    * as a boolean.
    * @param c the compile-time context
    * @param expression the expression to be compiled
    * @param result an object the encapsulates the action to be taken with the value returned
     */

    public String compileToEffectiveBooleanValue(CompilerService c, Value expression, ReturnAction result) {
                // The effective boolean value of a constant decimal is known at compile time: zero
                // gives false and any other value gives true, so no runtime test is emitted.
                c.emit(result.output(c, (((DecimalValue)expression).compareTo(0)==0 ? "false" : "true")));
        return result.getVariableName();
    }


    /**
    * Generate a Java expression that constructs this value
    * @param c the compile-time context
    * @param value the expression to be compiled
     */

    public String toJavaExpression(AtomicValue value, CompilerService c) {
        AtomicType tt = ((DecimalValue)value).getTypeLabel();
        if (tt.equals(BuiltInAtomicType.DECIMAL)) {
            // The decimal is rebuilt from its string value rather than through a double, so the
            // generated constant keeps every digit exactly.
            return "new DecimalValue(new java.math.BigDecimal(\"" + ((DecimalValue)value).getStringValueCS() + "\"))";
        } else {
            // Subtypes of xs:decimal keep their type label through the second constructor
            // argument.
            return "new DecimalValue(new java.math.BigDecimal(\"" + ((DecimalValue)value).getStringValueCS()
                        + "\")," + c.compileItemType(tt) + ")";
        }
    }


}
