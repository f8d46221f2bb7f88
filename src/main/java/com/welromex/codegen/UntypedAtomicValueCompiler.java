package com.welromex.codegen;

import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * An UntypedAtomicValueCompiler is able to output a UntypedAtomicValue object as a Java expression
*/

public class UntypedAtomicValueCompiler extends ValueCompiler
{

    public UntypedAtomicValueCompiler() {
    }

    public String toJavaExpression(AtomicValue expr, CompilerService compilerService) {
        // The string content is escaped so that the generated Java literal reproduces it exactly.
        return "new UntypedAtomicValue(" +
                CompilerService.javaEscape(((StringValue)expr).getStringValue()) +
                ')';
    }

    /**
    * Compile an expression to calculate the effectiveBooleanValue
    */

    public String compileToEffectiveBooleanValue(CompilerService compilerService, Value expr, ReturnAction result) {
        // The result is fixed at compile time: zero-length is false, any other string is true.
        compilerService.emit(result.output(compilerService, ((StringValue)expr).isZeroLength() ? "false" : "true"));
        return result.getVariableName();
    }

}
