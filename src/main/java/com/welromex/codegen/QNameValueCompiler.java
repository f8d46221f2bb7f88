/*
 * Turns a QName atomic value into a Java constructor expression that rebuilds it from its escaped
 * prefix, namespace URI and local name.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QualifiedNameValue;

/**
 * A Compiler for QName values
 */
public class QNameValueCompiler extends ValueCompiler {

    public String toJavaExpression (AtomicValue value, CompilerService compiler) {
        AtomicType type = value.getTypeLabel();
        String t = "";
        // A plain QName label uses the three-argument constructor. Any other label appends ",
        // (AtomicType)" and the compiled type as a fourth argument.
        if (!type.equals(BuiltInAtomicType.QNAME)) {
            t = ", (AtomicType)" + compiler.compileItemType(type);
        }
        QualifiedNameValue q = (QualifiedNameValue)value;
        String prefix = q.getPrefix();
        String uri = q.getNamespaceURI();
        String local = q.getLocalName();
        return "new QNameValue(" +
                CompilerService.javaEscape(prefix) + ", " +
                CompilerService.javaEscape(uri) + ", " +
                CompilerService.javaEscape(local) + t + ")";
    }

}
