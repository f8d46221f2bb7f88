/*
 * Value compiler for sequence extents; asking it for a Java expression of an atomic value throws
 * UnsupportedOperationException.
 */
package com.welromex.codegen;

import net.sf.saxon.value.AtomicValue;

public class SequenceExtentCompiler extends ValueCompiler {

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        throw new UnsupportedOperationException("toJavaExpression is defined only for atomic values");
    }
    
}
