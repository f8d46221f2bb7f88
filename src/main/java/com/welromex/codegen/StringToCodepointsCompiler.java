/*
 * Generates Java source for string-to-codepoints(): compiles the argument to an item and declares
 * an iterator variable. The iterator is an empty iterator when the item is null, and otherwise
 * iterates the characters of the value cast to StringValue.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.StringToCodepoints;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.StringValue;

public class StringToCodepointsCompiler extends SequenceExpressionCompiler {
    public StringToCodepointsCompiler() {
    }

    public String compileToIterator(CompilerService compiler, Expression expr) {
        StringToCodepoints exp = (StringToCodepoints)expr;
        String invar = compiler.compileToItem(exp.getArguments()[0]);
        int n = compiler.getUniqueNumber();
        String resultVar = "codes" + n;
        compiler.declare(SequenceIterator.class, resultVar,
            "(" + invar + "==null ? EmptyIterator.getInstance() : " +
                compiler.cast(invar, StringValue.class) + ".iterateCharacters())", true);
        return resultVar;
    }

}
