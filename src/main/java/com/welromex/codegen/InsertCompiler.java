package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Insert;

/**
 * This class provides a compiler for the insert-before() function
 */

public class InsertCompiler extends SequenceExpressionCompiler {

    /**
     * Compiles insert-before(base, position, inserts) to an InsertIterator over the compiled base
     * and inserted sequences.
     */
    public String compileToIterator(CompilerService compiler, Expression expr) {
        Insert exp = (Insert)expr;
        Expression base = exp.getArguments()[0];
        Expression position = exp.getArguments()[1];
        Expression ins = exp.getArguments()[2];

        int uniqueNumber = compiler.getUniqueNumber();
        String resultVar = "afterInsert" + uniqueNumber;

        String baseVar = compiler.compileToIterator(base);
        // The position is compiled as a single item and cast to IntegerValue. Its long value is
        // then narrowed with a Java int cast for the iterator constructor.
        String posVar = compiler.compileToItem(position);
        String insVar = compiler.compileToIterator(ins);

        compiler.declare(sequenceIteratorClass == null
                ? (sequenceIteratorClass = loadClass("net.sf.saxon.om.SequenceIterator")) : sequenceIteratorClass,
                resultVar,
                "new Insert.InsertIterator(" +
                baseVar + ", " +
                insVar + ", " +
                "(int)" + compiler.cast(posVar, integerValueClass == null
                ? (integerValueClass = loadClass("net.sf.saxon.value.IntegerValue")) : integerValueClass) + ".longValue()" +
                ")",
                true);

        return resultVar;
    }

    static Class sequenceIteratorClass;
    static Class integerValueClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError err = new NoClassDefFoundError();
            throw (NoClassDefFoundError)err.initCause(e);
        }
    }
}
