package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.IndexOf;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.NamedCollation;
import net.sf.saxon.sort.StringCollator;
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
		// Values are compared under the collation known at compile time, the third argument's or
		// else the default collation; a third argument known only at run time is resolved then.
		StringCollator sc = exp.getStringCollator();
		String collator = "CodepointCollator.getInstance()";
		if (sc instanceof NamedCollation) {
			collator = compiler.collationVariable(((NamedCollation)sc).getUri());
		} else if (sc == null && exp.getNumberOfArguments() == 3) {
			collator = compiler.compileStringCollator(exp.getArguments()[2], exp.getExpressionBaseURI());
		}

		compiler.declare(SequenceIterator.class, resultVar,
			"new IndexOf.IndexIterator(" + baseVar + ", " +
			compiler.cast(searchVar, AtomicValue.class) + ", " +
			"new GenericAtomicComparer(" + collator + ", " + compiler.getContextVariableName() + "))",
			true);
		return resultVar;
	}
}
