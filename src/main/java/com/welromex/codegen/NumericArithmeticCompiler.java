package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;

/**
 * Implements compilation of numeric arithmetic operations on instances of
 * ArithmeticExpression.
 *
 */

public class NumericArithmeticCompiler extends SingletonExpressionCompiler {
    /**
     * Try to produce Java code for evaluating the expression, returning the result.
     * Return null to fall back on runtime expression evaluation
     *
     * @param compiler the compiler used for this compilation episode; provides
     *                 utility routines to generate expressions and statements
     * @param exp      the expression to be compiled
     * @return the compiled expression, or null if no compilation can be done.
     */
    public String compileToItem(CompilerService compiler, Expression exp) {
        // Always returns null, so every arithmetic expression falls back to run-time evaluation.
        return null;
    }

    /**
     * If the expression is untyped, convert untyped values to numeric.
     * @param operand  The operand of the arithmetic expression, e.g. which might be @free+1
     * @param arg1var  The Java var containing the value of the operand
     * @param compiler The compiler
     * @return The name of the variable holding the revised value
     */

    public static String convertUntyped(Expression operand, String arg1var, CompilerService compiler) {
        TypeHierarchy th = compiler.getTypeHierarchy();
        // When the operand's type cannot overlap untypedAtomic, the value is returned unchanged
        // and no conversion code is emitted.
        int rel = th.relationship(operand.getItemType(th), BuiltInAtomicType.UNTYPED_ATOMIC);
        if (rel == TypeHierarchy.DISJOINT) {
            return arg1var;
        } else {
            // convert untyped atomic values to double
            String convertedArg = arg1var + "Converted";
            compiler.declare(  AtomicValue.class,
                               convertedArg, "null", false);
            // The check happens at run time because the static type only says an untyped value is
            // possible, not certain; other atomic values pass through unchanged.
            compiler.emit("if (" + arg1var + " instanceof UntypedAtomicValue) {");
            compiler.assign(convertedArg, "((UntypedAtomicValue)" + arg1var + ").toDouble();");
            compiler.emit("} else {");
            compiler.assign(convertedArg,  compiler.cast(arg1var,
                   AtomicValue.class));
            compiler.emit("}");
            return convertedArg;
        }
    }

}
