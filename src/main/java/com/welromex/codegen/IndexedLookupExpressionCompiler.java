package com.welromex.codegen;

import com.welromex.extra.IndexedLookupExpression;
import com.welromex.extra.IndexedValue;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.om.SequenceIterator;

/**
 * Generates a boolean test that is true when the index on the base value holds at least one item
 * matching any of the lookup values.
 */
public class IndexedLookupExpressionCompiler extends ToBooleanCompiler {
    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        IndexedLookupExpression exp = (IndexedLookupExpression)expr;

        String baseVar = compiler.compileToValueRepresentation(exp.getBaseExpression());
        int uniqueNumber = compiler.getUniqueNumber();

        // Create the use expression as an iterable that acts as key values in the index

        String useVar = "use" + uniqueNumber;
        // The keys here are the atomized context item itself. The iterable is therefore a fixed
        // Atomizer, set when the instance variable is initialised, not a generated class.
        compiler.emitInstanceVariable(SequenceIterable.class,
                useVar, "new Atomizer(new ContextItemExpression(), config)", false, false, null, null);
        String contextVar = compiler.getContextVariableName();

        // Search expression is the key value to search for in the index: a single atomic value or sequence of atomic values
        Expression searchExp = exp.getLookupExpression();
        String searchVar = compiler.compileToIterator(searchExp);

        String resultVar = "s" + uniqueNumber;
        compiler.declare(SequenceIterator.class,
                resultVar, compiler.cast(baseVar, IndexedValue.class) + ".findItems(" + useVar + ", " + searchVar +
                ", true, " + compiler.compileAtomicComparer(exp.getAtomicComparer()) + ", " + contextVar + ")", true);

        // Only the first match is fetched, because existence alone decides the result.
        compiler.emit(result.output(compiler, resultVar + ".next() != null"));

        return result.getVariableName();
    }

}
