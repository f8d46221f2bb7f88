package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.value.Value;

/**
 * Compile a TailExpression, which selects the items of a sequence from a given start position
 */

public class TailExpressionCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {
        TailExpression exp = (TailExpression)expr;
        Expression base = exp.getBaseExpression();
        int start = exp.getStart();
        // getStart() is 1-based, as is the start position of TailIterator. For example, a start of
        // 3 skips the first two items.
        String baseValue = compiler.compileToValueRepresentation(base);
        String var = "tail" + compiler.getUniqueNumber();
        return compiler.declare(SequenceIterator.class, var, "TailIterator.make(Value.asIterator(" + baseValue + "), " + start + ")", true);
    }

    /**
     * Same as compileToIterator but keeps the result as a Value rather than iterating it.
     */
    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
        TailExpression exp = (TailExpression)expr;
        Expression base = exp.getBaseExpression();
        int start = exp.getStart();
        String baseValue = compiler.compileToValueRepresentation(base);
        String var = "tail" + compiler.getUniqueNumber();
        return compiler.declare(ValueRepresentation.class, var,
                "SequenceExtent.makeSequenceExtent(TailIterator.make(Value.asIterator(" + baseValue + "), " + start + "))", true);
    }
}
