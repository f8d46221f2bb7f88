package com.welromex.codegen;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Value;

public class BooleanValueCompiler extends ValueCompiler {


    /**
     * Output the boolean result to a variable of type boolean
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler, Value value, ReturnAction result) {

        // The value is a compile-time constant, so a literal true or false is emitted.
        compiler.emit(result.output(compiler, ((BooleanValue)value).getBooleanValue() ? "true" : "false"));
        return result.getVariableName();

    }


    /**
     * Output an XPath value as a Java expression that constructs it at run time
     */

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        BooleanValue b = (BooleanValue)value;
        // Plain xs:boolean reuses the shared constants. Other type labels build a new BooleanValue
        // with the compiled type, so the label is kept.
        if (b.getTypeLabel().equals(BuiltInAtomicType.BOOLEAN)) {
            return b.getBooleanValue() ? "BooleanValue.TRUE" : "BooleanValue.FALSE";
        } else {
            String typeVar = compiler.compileItemType(b.getTypeLabel());
            return "new BooleanValue(" + (b.getBooleanValue() ? "true" : "false") + ", " + typeVar + ")";
        }
    }
}
