package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Remove;

public class RemoveCompiler extends SequenceExpressionCompiler {

    static Class sequenceIteratorClass;
    static Class integerValueClass;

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
                (sequenceIteratorClass==null ?
                    (sequenceIteratorClass = classForName("net.sf.saxon.om.SequenceIterator")) :
                        sequenceIteratorClass),
                resultVar,
                "new Remove.RemoveIterator(" +
                baseVar + ", (int)" +
                gen.cast(posVar, (integerValueClass==null ?
                    (integerValueClass = classForName("net.sf.saxon.value.IntegerValue")) :
                        integerValueClass)) + ".longValue())", true);
        return resultVar;
    }

        static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException err) {
            NoClassDefFoundError e2 = new NoClassDefFoundError();
            e2.initCause(err);
            throw e2;
        }
    }
}
