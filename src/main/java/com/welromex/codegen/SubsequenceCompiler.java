package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.Subsequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.Value;

/**
 * Compiler for the subsequence() function
 */

public class SubsequenceCompiler extends SequenceExpressionCompiler {

    public SubsequenceCompiler() {
    }

    /**
     * With two arguments, items from the start position onward are kept. With three, the length
     * bounds the result.
     */
    public String compileToIterator(CompilerService compiler, Expression expr) {
        Subsequence exp = (Subsequence)expr;
        Expression[] arguments = exp.getArguments();
        Expression base = arguments[0];
        String baseVar = compiler.compileToIterator(base);
        int n = compiler.getUniqueNumber();

        String resultVar = "subseq" + n;
        if (exp.getNumberOfArguments() == 2) {
            String startExp = compileArgument(arguments[1], compiler);
            compiler.declare(SequenceIterator.class, resultVar,
                "TailIterator.make(" + baseVar + ", (int)" + startExp + ")", true);
        } else {
            String startExp = compileArgument(arguments[1], compiler);
            String lengthExp = compileArgument(arguments[2], compiler);

            // SubsequenceIterator takes an inclusive end position, so end = start + length - 1.
            // For example, start 3 and length 4 give items 3 to 6.
            compiler.declare(SequenceIterator.class, resultVar,
                "SubsequenceIterator.make(" + baseVar + ", (int)" + startExp + ", (int)(" + startExp + " + " + lengthExp + " - 1))", true);
        }
        return resultVar;
    }

    /**
     * Returns Java source for the argument, rounded, as a long. Integer literals are emitted as
     * their digits, and other numeric literals are rounded once at compile time. A conversion failure
     * aborts compilation with UnsupportedOperationException. Non-literal arguments are rounded
     * and converted at run time.
     */
    private String compileArgument(Expression arg, CompilerService compiler) {
        String startExp;
        Value argVal = (arg instanceof Literal ? ((Literal)arg).getValue() : null);
        if (argVal instanceof Int64Value) {
            startExp = ((Int64Value)argVal).getStringValue();
        } else if (argVal instanceof NumericValue) {
            try {
                startExp = ((NumericValue)argVal).round().longValue() + "";
            } catch (XPathException err) {
                throw new UnsupportedOperationException(err.getMessage());
            }
        } else {
            startExp = compiler.cast(compiler.compileToItem(arg), NumericValue.class) + ".round().longValue()";
        }
        return startExp;
    }

}
