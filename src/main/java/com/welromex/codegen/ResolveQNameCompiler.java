/*
 * Generates Java source for resolve-QName. The configuration's name checker splits the lexical
 * QName into prefix and local part, the prefix is resolved against the in-scope namespaces of the
 * element argument, and a QNameValue is built from the three parts. A prefix with no in-scope
 * binding raises FONS0004 before the value is built, and the method returns the name of the
 * QNameValue variable.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.ResolveQName;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.QNameValue;

/**
  * This CompilerService class generates optimal code for the
  * resolve-QName function
 */

public class ResolveQNameCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expression) {

		ResolveQName exp = (ResolveQName)expression;
		Expression lexicalNode = exp.getArguments()[0];
		Expression elementNode = exp.getArguments()[1];

        int number = compiler.getUniqueNumber();

        String lexicalVar = compiler.compileToCharSequence(lexicalNode);
        String eltVar = compiler.compileToItem(elementNode);

        String parts = "parts" + number;
        String qname = "qname" + number;
        String checker = "checker" + number;
        String uri = "uri" + number;

        compiler.declare(nameCheckerClass, checker, "config.getNameChecker()", true);

	    // parts[0] is used below as the prefix and parts[1] as the local name.
	    compiler.declare(stringArrayClass, parts,
                        checker + ".checkQNameParts(" + lexicalVar + ")", true);

		compiler.declare(stringClass, uri,
            "new InscopeNamespaceResolver(" + compiler.cast(eltVar, nodeInfoClass)
                    + ").getURIForPrefix(" + parts + "[0], true)", true);
        // The emitted code fails here on a null URI rather than building a QName for an unbound
        // prefix.
        compiler.emit("if (" + uri + " == null) {");
        compiler.emitDynamicError("Namespace prefix is not in scope for the selected element",
            "FONS0004");
        compiler.emit("}");

        String value = "new QNameValue(" +
                    parts + "[0], " + uri + ", " + parts + "[1], "
                        + "BuiltInAtomicType.QNAME, " + checker + ")";
        compiler.declare(qNameValueClass, qname, value, true);
        return qname;

    }

    static Class nameCheckerClass = NameChecker.class;
    static Class stringArrayClass = String[].class;
    static Class stringClass = String.class;
    static Class nodeInfoClass = NodeInfo.class;
    static Class qNameValueClass = QNameValue.class;


}
