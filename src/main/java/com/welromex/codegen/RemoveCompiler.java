package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Remove;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.IntegerValue;

public class RemoveCompiler extends SequenceExpressionCompiler {

    /* Handling of these expression types:
    Remove
    */

    /**
     * Compile an expression that returns an iterator over a sequence of items
     * @param expr - the expression to be compiled
     * @param gen - the CompilerService to be used
     * @return the name given to a variable that will contain the value of this expression
     * once the code is executed
     */

    public String compileToIterator(CompilerService gen, Expression expr) {
        Remove exp = (Remove)expr;
        Expression base = exp.getArguments()[0];
        Expression position = exp.getArguments()[1];

        int n = gen.getUniqueNumber();
        String resultVar = "afterRemove" + n;

        // The base is compiled before the position, so its code comes first in the generated
        // method.
        String baseVar = gen.compileToIterator(base);
        String posVar = gen.compileToItem(position);

        // The position must be an IntegerValue at run time. Its long value is narrowed to int by
        // the Java cast before being passed to RemoveIterator.
        gen.declare(
                SequenceIterator.class,
                resultVar,
                "new Remove.RemoveIterator(" +
                baseVar + ", (int)" +
                gen.cast(posVar, IntegerValue.class) + ".longValue())", true);
        return resultVar;
    }

}
