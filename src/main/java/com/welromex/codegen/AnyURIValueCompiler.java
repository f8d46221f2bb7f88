/*
 * Generates Java source for constant xs:anyURI values: a constructor call carrying the escaped
 * string, and an effective boolean value computed at compile time.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

public class AnyURIValueCompiler extends ValueCompiler {


    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = value.getTypeLabel();
        String t = "";
        // A type argument is added only for labels other than xs:anyURI itself, so a subtype label
        // carries into the generated value.
        if (!type.equals(BuiltInAtomicType.ANY_URI)) {
            t = ", " + compiler.compileItemType(type);
        }
        return "new AnyURIValue(" +
                CompilerService.javaEscape(((StringValue) value).getStringValue()) + t + ")";
    }


    public String compileToEffectiveBooleanValue(CompilerService compiler, Value value, ReturnAction result) {
        // The value is a constant, so its truth is decided now: zero length gives false, anything
        // else gives true.
        String tvar = ((StringValue) value).isZeroLength() ? "false" : "true";
        compiler.emit(result.output(compiler, tvar));
        return result.getVariableName();
    }

}
