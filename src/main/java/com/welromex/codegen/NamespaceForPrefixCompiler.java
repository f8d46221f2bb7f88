package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.NamespaceForPrefix;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.StringValue;

/**
 * Compiler for calls on the namespace-for-prefix() function
 */

public class NamespaceForPrefixCompiler extends SingletonExpressionCompiler {
    public NamespaceForPrefixCompiler() {}

    /**
     * Compile code to evaluate the expression as an item, and create the result variable to hold
     * the resulting item or sequence.
     *
     * @param compiler   provides access to utility methods
     * @param expression the expression to be compiled
     * @return the Java variable name that holds the compiled value of the expression
     */
    
    public String compileToItem(CompilerService compiler, Expression expression) {
        NamespaceForPrefix fn = (NamespaceForPrefix)expression;
        Expression[] operands = fn.getArguments();
        int n = compiler.getUniqueNumber();
        String resultVar = "nsuri" + n;
        String resolverVar = "resolver" + n;
        String uriVar = "uri" + n;
        String prefixVar = compiler.compileToCharSequence(operands[0]);
        // When the prefix compiles to the Java literal null, a zero-length string is passed
        // instead, so the lookup is made for the empty prefix.
        if (prefixVar.equals("null")) {
            prefixVar = "\"\"";
        } else {
            // Otherwise the character sequence is turned into a String for the resolver call; a
            // null at run time, from an empty prefix, stands for the empty prefix too.
            prefixVar = "(" + prefixVar + " == null ? \"\" : " + prefixVar + ".toString())";
        }
        String elementVar = compiler.compileToItem(operands[1]);

        compiler.declare(NamespaceResolver.class, resolverVar,
            "new InscopeNamespaceResolver(" + compiler.cast(elementVar, NodeInfo.class) + ")", true);

        compiler.declare(String.class, uriVar, resolverVar + ".getURIForPrefix(" + prefixVar + ", true)", true);

        // An unbound prefix makes the resolver return null, which becomes the empty sequence.
        compiler.declare(StringValue.class, resultVar, "(" + uriVar + " == null ? null : " +
            "StringValue.makeStringValue(" + uriVar + "))", true);

        return resultVar;
    }
}
