/*
 * Compiles a call to insert-before() into Java source that declares an Insert.InsertIterator over
 * the compiled base and inserted sequences.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Insert;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.IntegerValue;

/**
 * This class provides a compiler for the insert-before() function
 */

public class InsertCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {
        Insert exp = (Insert)expr;
        Expression base = exp.getArguments()[0];
        Expression position = exp.getArguments()[1];
        Expression ins = exp.getArguments()[2];

        int uniqueNumber = compiler.getUniqueNumber();
        String resultVar = "afterInsert" + uniqueNumber;

        String baseVar = compiler.compileToIterator(base);
        // The position is compiled as a single item, not as an iterator.
        String posVar = compiler.compileToItem(position);
        String insVar = compiler.compileToIterator(ins);

        // The constructor takes the inserted sequence before the position, unlike the function's
        // argument order; the position item is cast to IntegerValue and its long value narrowed to
        // int.
        compiler.declare(SequenceIterator.class,
                resultVar,
                "new Insert.InsertIterator(" +
                baseVar + ", " +
                insVar + ", " +
                "(int)" + compiler.cast(posVar, IntegerValue.class) + ".longValue()" +
                ")",
                true);

        return resultVar;
    }

}
