package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.IndexOf;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.AtomicValue;

public class IndexOfCompiler extends SequenceExpressionCompiler {

	/**
	* Generate a Java expression that when evaluated returns a Java iterator over the evaluated
	* sequence.
	*/

	public String compileToIterator(CompilerService compiler, Expression expr)  {
		IndexOf exp = (IndexOf)expr;
		Expression base = exp.getArguments()[0];
		Expression search = exp.getArguments()[1];
		int n = compiler.getUniqueNumber();
		String resultVar = "index" + n;
		// The sequence is searched through an iterator. The search value must be a single atomic
		// item.
		String baseVar = compiler.compileToIterator(base);
		String searchVar = compiler.compileToItem(search);

		compiler.declare(SequenceIterator.class, resultVar,
			"new IndexOf.IndexIterator(" + baseVar + ", " +
			compiler.cast(searchVar, AtomicValue.class) + ", " +
			"new GenericAtomicComparer(CodepointCollator.getInstance(), " + compiler.getContextVariableName() + "))",
			true);
		return resultVar;
	}
}
