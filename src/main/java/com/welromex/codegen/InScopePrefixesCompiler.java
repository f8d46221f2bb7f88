/*
 * Generates Java source that lists the namespace prefixes in scope on the element given as the
 * first argument, reading them from an InscopeNamespaceResolver. The iterator form collects every
 * prefix into a list first and returns a ListIterator over it. The push form appends each prefix
 * to the outputter as it is read. The loop form hands each prefix to a LoopAction. Every form
 * derives its local variable names from one fresh unique number.
 */
package com.welromex.codegen;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.InScopePrefixes;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.StringValue;

public class InScopePrefixesCompiler extends SequenceExpressionCompiler {

    /**
    * Generate a Java expression that returns an iterator over the result of the expression
    */

	public String compileToIterator(CompilerService compiler, Expression expr) {
		InScopePrefixes exp = (InScopePrefixes)expr;
		// One unique suffix per call keeps names such as resolver3 and iter3 from clashing with
		// other generated code.
		int n = compiler.getUniqueNumber();
		String resolverVar = "resolver" + n;
		String listVar = "nslist" + n;
		String iterVar = "iter" + n;
		String prefixVar = "prefix" + n;
		String resultVar = "prefixIter" + n;

	    String elementVar = compiler.compileToItem(exp.getArguments()[0]);

		compiler.declare(NamespaceResolver.class, resolverVar,
				"new InscopeNamespaceResolver(" + compiler.cast(elementVar, NodeInfo.class) + ")",
				true);
		compiler.declare(List.class, listVar, "new ArrayList(10)", true);
		compiler.declare(Iterator.class, iterVar, resolverVar + ".iteratePrefixes()", true);
		compiler.emit("while (" + iterVar + ".hasNext()) {");
		compiler.declare(String.class, prefixVar, "(String)" + iterVar + ".next()", true);
        // The default namespace appears as the empty prefix and maps to the shared empty string.
        // Any other prefix becomes a string restricted to the NCName type.
        compiler.emit(listVar + ".add(" + prefixVar + ".equals(\"\") ? StringValue.EMPTY_STRING : " +
                "StringValue.makeRestrictedString(" + prefixVar +", BuiltInAtomicType.NCNAME, null));"
                );
		compiler.emit("}");
		// The list is filled completely before the iterator is created, so the resolver is
		// exhausted at this point in the generated code.
		compiler.declare(SequenceIterator.class, resultVar, "new net.sf.saxon.om.ListIterator(" + listVar + ")", true);
	 	return resultVar;
   }

   /**
    * Generate push code that appends each in-scope prefix to the outputter
    */

   public void compilePush(CompilerService compiler, Expression expr) {
        InScopePrefixes exp = (InScopePrefixes)expr;
        int n = compiler.getUniqueNumber();
        String resolverVar = "resolver" + n;
        String iterVar = "iter" + n;
        String prefixVar = "prefix" + n;

        String elementVar = compiler.compileToItem(exp.getArguments()[0]);

        compiler.declare(NamespaceResolver.class, resolverVar,
                         "new InscopeNamespaceResolver(" + compiler.cast(elementVar, NodeInfo.class) + ")",
                         true);

        compiler.declare(Iterator.class, iterVar, resolverVar + ".iteratePrefixes()", true);
        compiler.emit("while (" + iterVar + ".hasNext()) {");
        compiler.declare(String.class, prefixVar, "(String)" + iterVar + ".next()", true);

        // Each prefix is appended as a plain StringValue, without the NCName typing or
        // empty-prefix mapping of the iterator form.
        compiler.emit(compiler.getOutputterVariableName() +
                           ".append(new StringValue(" + prefixVar + "), 0, 0);");

        compiler.emit("}");
    }

    public void compileAsLoop(CompilerService compiler, Expression expr, LoopAction action) {
        InScopePrefixes exp = (InScopePrefixes)expr;
        int n = compiler.getUniqueNumber();
        String resolverVar = "resolver" + n;
        String listVar = "nslist" + n;
        String iterVar = "iter" + n;
        String prefixVar = "prefix" + n;

        String elementVar = compiler.compileToItem(exp.getArguments()[0]);

        compiler.declare(NamespaceResolver.class, resolverVar,
                        "new InscopeNamespaceResolver(" + compiler.cast(elementVar, NodeInfo.class) + ")",
                        true);
        compiler.declare(List.class, listVar, "new ArrayList(10)", true);
        compiler.declare(Iterator.class, iterVar, resolverVar + ".iteratePrefixes()", true);
        compiler.emit("while (" + iterVar + ".hasNext()) {");
        // Each prefix is wrapped as a StringValue, and its variable is passed to the action, which
        // emits the loop body inside this while block.
        compiler.declare(StringValue.class, prefixVar, "new StringValue((String)" + iterVar + ".next())", true);
        action.compileAction(compiler, prefixVar);
        compiler.emit("}");
   }
}
