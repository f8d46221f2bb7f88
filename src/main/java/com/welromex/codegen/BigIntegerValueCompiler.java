package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.Value;

public class BigIntegerValueCompiler extends ValueCompiler {

    /**
     * Output the boolean result to a variable of type boolean
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler, Value value, ReturnAction result) {
        BigIntegerValue be = (BigIntegerValue)value;
        // The value is known at compile time, and its effective boolean value is false only for
        // zero. A constant is therefore emitted instead of a run-time test.
        compiler.emit(result.output(compiler, (be.compareTo(0L)==0) ? "false" : "true"));
        return result.getVariableName();
    }


    /**
     * Output an XPath value as a Java expression that constructs it at run time
     */

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        BigIntegerValue v = (BigIntegerValue)value;
        AtomicType t = v.getTypeLabel();
        // Plain xs:integer needs no type argument. Other labels pass a compiled type variable so
        // the label is preserved.
        if (t.equals(BuiltInAtomicType.INTEGER)) {
            // The text of v is passed to BigInteger(String), which requires decimal digits with an
            // optional sign. This keeps values of any size, e.g. "123456789012345678901".
            return "new BigIntegerValue(new java.math.BigInteger(\"" + v.toString() + "\"))";
        } else {
            String typeVar = compiler.compileItemType(t);
            return "new BigIntegerValue(new java.math.BigInteger(\"" + v.toString() + "\"), " + typeVar + ")";
        }
    }
}
