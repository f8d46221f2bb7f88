package com.welromex.codegen;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
* CastExpressionCompiler compiles a CastExpression. This calls convert() on the operand value,
* yielding null when the operand is empty and the expression allows an empty result.
*/

public class CastExpressionCompiler extends SingletonExpressionCompiler {

    /**
     * Compile a CastExpression to an item
     */

    public String compileToItem(CompilerService compiler, Expression expr) {
        CastExpression exp = (CastExpression)expr;
        AtomicType targetType = exp.getTargetType();
        // The operand is compiled to an item variable, which is null when the operand is empty.
        String value = compiler.compileToItem(exp.getBaseExpression());
        int n = compiler.getUniqueNumber();
        final String primitive = "converted" + n;
        String result = compiler.cast(value, AtomicValue.class) +
                ".convert(" + compiler.compileItemType(targetType) + ", " +
                compiler.getContextVariableName() + ")" ;
        // When the expression may be empty, the null guard yields null instead of calling
        // convert() on a null operand. When it cannot be empty, no guard is emitted.
        if (Cardinality.allowsZero(exp.getCardinality()))  {
            result = "( " + value + "==null ? null : " + result + " )";
        }
        // Holding the converted value in a final local lets callers refer to it by name without
        // repeating the conversion.
        compiler.declare(AtomicValue.class, 
            primitive, result, true);
        return primitive;
    }

}
