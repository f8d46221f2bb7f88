/*
 * Generates Java source for an iterator over the nodes found by IDREF lookup under a root from
 * IdCompiler.compileRootArgument. An argument that may hold several values is compiled as an
 * iterator and passed to Idref.getIdrefMultiple. A single value is looked up through the key
 * manager under the xs:IDREFS key.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Idref;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

public class IdrefCompiler extends SequenceExpressionCompiler {

	public String compileToIterator(CompilerService compiler, Expression expr) {
		Idref exp = (Idref)expr;
		int n = compiler.getUniqueNumber();
		String resultVar = "idref" + n;
		String rootVar = IdCompiler.compileRootArgument(n, exp, compiler);
		Expression actualValue = exp.getArguments()[0];
		// With a possibly multi-valued argument, every value goes to one runtime call instead of
		// one key lookup per value.
		if (Cardinality.allowsMany(actualValue.getCardinality())) {
			String masterVar = compiler.compileToIterator(actualValue);
			compiler.declare(
					SequenceIterator.class, resultVar,
					"Idref.getIdrefMultiple(" + rootVar + ", "
					+ masterVar  + ", " + compiler.getContextVariableName() + ")",
					true
				);
		} else {
			String idrefsVar = compiler.compileToItem(actualValue);
			String select = 
				compiler.getContextVariableName() + ".getController().getKeyManager().selectByKey(" +
				"StandardNames.getStructuredQName(StandardNames.XS_IDREFS), " +
				rootVar + ", " + compiler.cast(idrefsVar, AtomicValue.class) + ", " +
				compiler.getContextVariableName() + ")";
			// For a single optional value, a null item short-circuits to an empty iterator, so
			// selectByKey is never called with null.
			if (Cardinality.allowsZero(actualValue.getCardinality())) {
				select = "(" + idrefsVar + " == null ? EmptyIterator.getInstance() : " + select + ")";
			}
			compiler.declare(
					SequenceIterator.class, resultVar,
					select,
					true
				);
		}
		return resultVar;
	}
}
