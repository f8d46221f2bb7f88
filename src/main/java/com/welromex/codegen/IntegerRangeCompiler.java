/*
 * Generates Java source for a constant integer range, either as a RangeIterator or as an inline
 * counting loop whose bounds are written into the source.
 */
package com.welromex.codegen;

import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerRange;
import net.sf.saxon.value.Value;

/**
 * This class provides a compiler that generates java code for an IntegerRange value
 */

public class IntegerRangeCompiler extends ValueCompiler {

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        return null;
    }

    public String compileToIterator(CompilerService compiler, Value expr) {

        IntegerRange exp = (IntegerRange)expr;
        int uniqueNumber = compiler.getUniqueNumber();
        String resultVar = "range" + uniqueNumber;
        compiler.emit("RangeIterator " + resultVar + " = new RangeIterator(" + exp.getStart() + ", " + exp.getEnd() + ");");
        return resultVar;
    }

    public void compileAsLoop(CompilerService compiler, Value expr, LoopAction action) {
        IntegerRange exp = (IntegerRange)expr;
        int uniqueNumber = compiler.getUniqueNumber();
        String intVar = "i" + uniqueNumber;
        String boxedVar = "ival" + uniqueNumber;
        // Both bounds are inclusive, so 1 to 3 gives for (int i4=1; i4<=3; i4++); a start above
        // the end runs the body zero times.
        compiler.emit("for (int " + intVar + "=" + exp.getStart() + "; " + intVar + "<=" + exp.getEnd() + "; " + intVar + "++) {");
        // Each counter value is boxed as an Int64Value so the loop action receives an item as it
        // would from any other loop.
        compiler.declare(Int64Value.class,
                boxedVar, "Int64Value.makeIntegerValue(" + intVar + ")", true);
        action.compileAction(compiler, boxedVar);
        compiler.emit("}");
    }
    
}
