/*
 * Turns an Int64Value into Java source, either as an object expression or, in a boolean context,
 * as a literal decided at compile time.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.Value;

/**
 * This class provides a compiler that generates java code evaluating Int64Value
 */

public class Int64ValueCompiler extends ValueCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Value expr, ReturnAction result) {
        Int64Value exp = (Int64Value)expr;
        // Zero has an effective boolean value of false and any other integer true, so no test is
        // left for run time.
        String jexp = exp.compareTo(0L) == 0 ? "false" : "true";
        compiler.emit(result.output(compiler, jexp));
        return result.getVariableName();
    }

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        Int64Value v = (Int64Value)value;
        AtomicType t = v.getTypeLabel();
        // Plain xs:integer builds the value directly, so 5 gives new Int64Value(5L); a derived
        // type label is compiled and passed to makeDerived.
        if (t.equals(BuiltInAtomicType.INTEGER)) {
            return "new Int64Value(" + v.toString() + "L)";
        } else {
            String typeVar = compiler.compileItemType(t);
            return "Int64Value.makeDerived(" + v.toString() + "L, (AtomicType)" + typeVar + ')';
        }

    }

    public Class getJavaClass() {
        return Int64Value.class;
    }

}
