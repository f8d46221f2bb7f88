/*
 * Generates Java source text that rebuilds a base64Binary constant at run time, passing its
 * lexical string and a compiled reference to its type label to the constructor.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Base64BinaryValue;

public class Base64BinaryValueCompiler extends ValueCompiler {

    /**
     * Generate a java expression that creates the value
     */

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        Base64BinaryValue b64 = (Base64BinaryValue)value;
        AtomicType type = b64.getTypeLabel();
        return "new Base64BinaryValue(\"" +
                value.getStringValue() + "\", " +
                compiler.compileItemType(type) +
                ")";
    }
}
