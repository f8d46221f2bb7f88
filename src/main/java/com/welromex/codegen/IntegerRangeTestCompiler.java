package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.IntegerRangeTest;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.NumericValue;

/**
 * This class generates code for an IntegerRangeTest, which tests whether a value is a whole number
 * lying between a minimum and a maximum value.
 */

public class IntegerRangeTestCompiler extends ToBooleanCompiler {

    /**
     * The emitted result is typeTest && minTest && maxTest. For example, 2.5 with bounds 1 and 3
     * lies in range but fails the whole-number test.
     */
    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        IntegerRangeTest exp = (IntegerRangeTest)expr;
        TypeHierarchy th = compiler.getTypeHierarchy();

        String valueVar = compiler.compileToItem(exp.getValueExpression());
        Expression minExp = exp.getMinValueExpression();
        Expression maxExp = exp.getMaxValueExpression();

        String minTest;
        String maxTest;
        // An integer literal bound is compared as a Java number against the value's long. Any
        // other bound is compared at run time with compareTo.
        if (Literal.isAtomic(minExp) && ((Literal)minExp).getValue() instanceof Int64Value) {
            minTest = "(" + compiler.cast(valueVar, NumericValue.class) +".longValue()) >= " +
                ((AtomicValue)((Literal)minExp).getValue()).getStringValue();
        } else {
            String minVar = compiler.compileToItem(minExp);
            minTest = compiler.cast(valueVar, NumericValue.class) + ".compareTo(" + minVar + ") >= 0";
        }
        if (Literal.isAtomic(maxExp) && ((Literal)maxExp).getValue() instanceof Int64Value) {
            maxTest = "(" + compiler.cast(valueVar, NumericValue.class) +".longValue()) <= " +
                ((AtomicValue)((Literal)maxExp).getValue()).getStringValue();
        } else {
            String maxVar = compiler.compileToItem(maxExp);
            maxTest = compiler.cast(valueVar, NumericValue.class) + ".compareTo(" + maxVar + ") <= 0";
        }

        String typeTest;
        // When the value is statically xs:integer the whole-number check is dropped. Otherwise it
        // comes first, so the bound comparisons run only for whole numbers.
        if (th.isSubType(exp.getValueExpression().getItemType(th), BuiltInAtomicType.INTEGER)) {
            typeTest = "";
        } else {
            typeTest = compiler.cast(valueVar, NumericValue.class) + ".isWholeNumber() && ";
        }

        compiler.emit(result.output(compiler, typeTest + minTest + " && " + maxTest));
        return result.getVariableName();
    }
    
}
