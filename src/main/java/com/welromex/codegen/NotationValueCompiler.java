package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QualifiedNameValue;

/**
 * Expression compiler for NotationValue
 */

public class NotationValueCompiler extends ValueCompiler {
    /**
     * Generate a Java expression to construct the supplied object
     *
     * @param value    the object to be constructed
     * @param compiler the compiler
     * @return a Java expression which when evaluated, constructs the required object
     */

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        // The type label is passed only when it differs from xs:NOTATION, that is, for a
        // user-defined subtype. Otherwise the three-argument constructor is generated.
        AtomicType type = value.getTypeLabel();
        String t = "";
        if (!type.equals(BuiltInAtomicType.NOTATION)) {
            t = ", (AtomicType)" + compiler.compileItemType(type);
        }
        QualifiedNameValue q = (QualifiedNameValue)value;
        String prefix = q.getPrefix();
        String uri = q.getNamespaceURI();
        String local = q.getLocalName();
        // Prefix, namespace URI and local name are emitted in that order as escaped Java string
        // literals.
        return "new NotationValue(" +
                CompilerService.javaEscape(prefix) + ", " +
                CompilerService.javaEscape(uri) + ", " +
                CompilerService.javaEscape(local) +
                t + ")";
    }
}
