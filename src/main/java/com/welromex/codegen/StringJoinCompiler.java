/*
 * Generates Java source for the XPath string-join() function in three forms: a StringValue item, a
 * CharSequence, or a loop that writes into the outputter. Each method takes a fresh number from
 * the compiler and appends it to the names of its generated variables (m, first, sb, j, str, sep
 * and so on), so they do not clash with other emitted code. The item form reads items from the
 * compiled iterator one by one. The other two forms wrap a loop action with a counter, so the
 * first item gets no separator and the separator is computed only once a second item appears.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.StringJoin;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.Item;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * Compiler for the string-join() function
 */

public class StringJoinCompiler extends SingletonExpressionCompiler {



    public StringJoinCompiler() {
    }

    /**
     * Emits nested if-blocks that yield the empty string when there are no items and the first
     * item itself when there is exactly one. Otherwise they yield a buffer built as the first
     * item, then the separator and the next item for each later item. Returns the name of the
     * variable m that holds the result; for items a, b, c with separator "-" the buffer goes a,
     * a-b, a-b-c.
     */
    public String compileToItem(CompilerService compiler, Expression expr) {
        StringJoin exp = (StringJoin)expr;
        // The first argument becomes an iterator variable whose next() yields null at the end;
        // every read below goes through it.
        String in = compiler.compileToIterator(exp.getArguments()[0]);
        int n = compiler.getUniqueNumber();
        String m = "m"+n;
        String first = "first"+n;
        String next = "next"+n;
        String seq = "sb"+n;
        String sep = "sep"+n;
        // m is declared with no initial value; each branch of the emitted code assigns it.
        compiler.declare(Item.class, m, null, false);
        compiler.declare(Item.class, first, in + ".next()", true);
        compiler.emit("if (" + first + " == null) {");
        compiler.emit(m + " = StringValue.EMPTY_STRING;");
        compiler.emit("} else {");
        compiler.declare(Item.class, next, in + ".next()", false);
        compiler.emit("if (" + next + " == null) {");
        compiler.emit(m + " = (StringValue)" + first + ";");
        compiler.emit("} else {");
        // The buffer is only created once two items are known to exist, with an initial capacity
        // of 256.
        compiler.declare(FastStringBuffer.class, seq, "new FastStringBuffer(256)", true);
        compiler.emit(seq + ".append(" + first + ".getStringValueCS());");

        // The separator is evaluated only inside this branch, so with fewer than two items the
        // separator expression never runs.
        Expression sepExp = exp.getArguments()[1];
        Value sepVal = (sepExp instanceof Literal ? ((Literal)sepExp).getValue() : null);
        // A string literal separator goes through compileToCharSequence; any other expression is
        // compiled to an item and read through getStringValueCS().
        if (sepVal instanceof StringValue) {
            compiler.declare(CharSequence.class, sep, compiler.compileToCharSequence(sepExp), true);
        } else {
            String sepVar = compiler.compileToItem(sepExp);
            compiler.declare(CharSequence.class, sep,
                sepVar + ".getStringValueCS()", true);
        }
        compiler.emit(seq + ".append(" + sep + ");");
        compiler.emit(seq + ".append(" + next + ".getStringValueCS());");

        // Each pass reads the next item: on null the buffer is condensed into the result and the
        // loop breaks, otherwise the separator and the item are appended.
        compiler.emit("while (true) {");
            compiler.assign(next, in + ".next()");
            compiler.emit("if (" + next + " == null) {");
                compiler.assign(m, "new StringValue(" + seq + ".condense())");
                compiler.emit("break;");
            compiler.emit("} // end if");

            compiler.emit(seq + ".append(" + sep + ");");
            compiler.emit(seq + ".append(" + next + ".getStringValueCS());");
        compiler.emit("} // end while");
        compiler.assign(m, "new StringValue(" + seq + ")");
        compiler.emit("} // end if");
        compiler.emit("} // end if");
        return m;
    }

    /**
     * Declares a counter, a result variable starting as "", and a separator variable unless the
     * separator is a string literal, then drives a loop whose action builds the result. With one
     * item the result is that item's string, with no buffer. At the second item the result becomes
     * a FastStringBuffer seeded with the first string, and from then on the separator and each
     * item are appended. Returns the result variable name.
     */
    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        final StringJoin exp = (StringJoin)expr;
        String fixedSeparator = null;
        Expression sepExp = exp.getArguments()[1];
        Value sepVal = (sepExp instanceof Literal ? ((Literal)sepExp).getValue() : null);
        if (sepVal instanceof StringValue) {
            // For a literal separator, sepVar below is this escaped Java literal itself rather
            // than a variable name.
            fixedSeparator = CompilerService.javaEscape(((StringValue)sepVal).getStringValueCS());
        }
        final boolean fixedSep = (fixedSeparator != null);
        int n = compiler.getUniqueNumber();
        final String countVar = "j" + n;
        final String sepVar = (fixedSeparator==null ? "sep" + n : fixedSeparator);
        final String resultVar = "str" + n;

        compiler.declare(int.class, countVar, "0", false);
        compiler.declare(CharSequence.class, resultVar, "\"\"", false);
        if (!fixedSep) {
            compiler.declare(CharSequence.class, sepVar, "null", false);
        }

        Expression arg = exp.getArguments()[0];
        // When the argument converts atoms to xs:string, the loop runs through
        // AtomicSequenceConverterCompiler.compileAsCharSequenceLoop, so itemVar already names a
        // CharSequence and .getStringValueCS() is left off.
        final boolean unboxed = arg instanceof AtomicSequenceConverter
                && ((AtomicSequenceConverter)arg).getRequiredPrimitiveType().equals(BuiltInAtomicType.STRING);
        final LoopAction innerAction;
        innerAction = new LoopAction() {
                public void compileAction(CompilerService compiler, String itemVar) {
                    compiler.emit(countVar + "++;");
                    compiler.emit("if (" + countVar + " == 1) {");
                    compiler.assign(resultVar, itemVar + (unboxed ? "" : ".getStringValueCS()"));
                    compiler.emit("} else {");
                    // The switch to a buffer happens once, at the second item; the casts to
                    // FastStringBuffer below rely on it having happened.
                    compiler.emit("if (" + countVar + " == 2) {");
                    if (!fixedSep) {
                        // A non-literal separator is evaluated here, inside the count == 2 branch,
                        // so it runs once and only when a second item exists.
                        String s = compiler.compileToCharSequence(exp.getArguments()[1]);
                        compiler.assign (sepVar, s);
                    }
                    compiler.assign(resultVar, "new FastStringBuffer(" + resultVar + ")");
                    compiler.emit("}");
                    compiler.emit("((FastStringBuffer)" + resultVar + ").append("+sepVar+");");
                    compiler.emit("((FastStringBuffer)" + resultVar + ").append("+itemVar+(unboxed ? "" : ".getStringValueCS()")+");");
                    compiler.emit("}");
                }
            };

        if (unboxed) {
            AtomicSequenceConverterCompiler.compileAsCharSequenceLoop(compiler, (AtomicSequenceConverter)arg, innerAction);
        } else {
            compiler.compileAsLoop(arg, innerAction);
        }
        return resultVar;
    }

    /**
     * Generates a loop that hands each item to the action. The separator expression is evaluated
     * only when a second item arrives, and it is then written to the outputter before that item
     * and each later one.
     */
    public void compileAsLoop(CompilerService compiler, Expression expr, final LoopAction action) {
        final StringJoin exp = (StringJoin)expr;
        int n = compiler.getUniqueNumber();
        final String countVar = "j" + n;
        final String sepVar = "sep" + n;
        // Counter and separator are declared before the loop so they keep their values across
        // iterations.
        compiler.emit("int " + countVar + " = 0;");
        compiler.emit("CharSequence " + sepVar + " = null;");

        LoopAction innerAction = new LoopAction() {
                public void compileAction(CompilerService compiler, String itemVar) {
                    compiler.emit(countVar + "++;");
                    compiler.emit("if (" + countVar + " == 1) {");
                    action.compileAction(compiler, itemVar);
                    compiler.emit("} else if (" + countVar + " == 2) {");
                    String s = compiler.compileToCharSequence(exp.getArguments()[1]);
                    compiler.emit(sepVar + " = " + s + ";");
                    // The separator goes to the outputter before the action writes the item,
                    // giving item1, sep, item2, sep, item3 for three items.
                    compiler.emit(compiler.getOutputterVariableName() + ".append(" + sepVar + ");");
                    action.compileAction(compiler, itemVar);
                    compiler.emit("} else {");
                    compiler.emit(compiler.getOutputterVariableName() + ".append(" + sepVar + ");");
                    action.compileAction(compiler, itemVar);
                    compiler.emit("}");
                }
            };

        compiler.compileAsLoop(exp.getArguments()[0], innerAction);
    }

}
