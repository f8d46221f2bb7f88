package com.welromex.codegen;

import net.sf.saxon.expr.CompareToIntegerConstant;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Token;
import net.sf.saxon.value.NumericValue;

public class CompareToIntegerConstantCompiler extends ToBooleanCompiler {


    /**
     * Generate Java code to test whether the result of this expression is true or false
     *
     * @param compiler The Java compiler providing the context for compilation
     * @param expr The expression being compiled
     * @param result the generator of the code to take appropriate action on the result
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        CompareToIntegerConstant exp = (CompareToIntegerConstant)expr;
        String itemVar = compiler.compileToItem(exp.getOperand());
        // The operand is cast to NumericValue, so it must be numeric.
        itemVar = compiler.cast(itemVar, NumericValue.class);
        // The L suffix makes the comparand a long literal. For example, comparand 5 with gt emits
        // "v.compareTo(5L) > 0".
        compiler.emit(result.output(compiler, itemVar + ".compareTo(" + exp.getComparand() + "L) " + 
                getJavaOperator(exp.getComparisonOperator()) + " 0"));
        return(result.getVariableName());
    }

    // Maps the value-comparison operators (otherwise le) to Java operators
    private String getJavaOperator(int op) {
        switch (op) {
            case Token.FEQ: return "==";
            case Token.FNE: return "!=";
            case Token.FGT: return ">";
            case Token.FLT: return "<";
            case Token.FGE: return ">=";
            default: return "<=";
        }
    }
}
