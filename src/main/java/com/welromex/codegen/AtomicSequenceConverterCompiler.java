/*
 * Generates Java source that converts each item of a sequence to a required primitive atomic type,
 * either as a lazy iterator or inline within a loop. compileToIterator wraps the base expression's
 * iterator in an ItemMappingIterator driven by an emitted anonymous ItemMappingFunction.
 * compileAsLoop and compileAsCharSequenceLoop instead wrap the caller's LoopAction so that each
 * item is converted, or reduced to its string value, before that action sees it.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.value.AtomicValue;

public class AtomicSequenceConverterCompiler extends SequenceExpressionCompiler {


    public String compileToIterator(CompilerService compiler, Expression expr) {
        AtomicSequenceConverter exp = (AtomicSequenceConverter)expr;
        String in = compiler.compileToIterator(exp.getBaseExpression());
        AtomicType requiredType = exp.getRequiredPrimitiveType();

        int u = compiler.getUniqueNumber();
        String mf = "mf" + u;
        String s = "s" + u;

        // The emitted mapping function casts each item to AtomicValue and calls convert with the
        // compiled required type and the context, so conversion happens item by item as the
        // iterator is read.
        compiler.emit("ItemMappingFunction " + mf + " = new ItemMappingFunction() { // convert atomic sequence");
        compiler.emit("public Item map(Item item) throws XPathException {");
        compiler.emit("return ((AtomicValue)item).convert(" +
                compiler.compileItemType(requiredType) + ", " +
                compiler.getContextVariableName() + ");");
        compiler.emit("} // end of method map");
        compiler.emit("}; // end of inner class");
        compiler.emit("SequenceIterator " + s + " = " +
                "new ItemMappingIterator(" + in + ", " + mf + ");");
        return s;
    }


    public void compileAsLoop(CompilerService compiler, Expression expr, LoopAction action) {
        AtomicSequenceConverter exp = (AtomicSequenceConverter)expr;
        int u = compiler.getUniqueNumber();

        final AtomicType requiredType = exp.getRequiredPrimitiveType();

        final String c = "converted" + u;

        // The wrapper declares the converted value inside the loop body, then hands the caller's
        // action that variable's name in place of the raw item name.
        LoopAction a1 = new LoopAction() {
            public void compileAction(CompilerService compiler, String itemName) {
                compiler.declare(atomicValueClass, c,
                        "((AtomicValue)" + itemName + ").convert(" +
                                compiler.compileItemType(requiredType) + ", " +
                                compiler.getContextVariableName() + ")", true);
                action.compileAction(compiler, c);
            }
        };

        compiler.compileAsLoop(exp.getBaseExpression(), a1);

    }


    /**
     * Static and needs no required type: each item's string value is taken with getStringValueCS,
     * for callers that want characters rather than typed values.
     */
    public static void compileAsCharSequenceLoop(CompilerService compiler,
                                                 AtomicSequenceConverter exp, LoopAction action) {
        int u = compiler.getUniqueNumber();

        final String c = "converted" + u;

        LoopAction a1 = new LoopAction() {
            public void compileAction(CompilerService compiler, String itemName) {
                compiler.declare(charSequenceClass, c,
                        "((AtomicValue)" + itemName + ").getStringValueCS()", true);
                action.compileAction(compiler, c);
            }
        };

        compiler.compileAsLoop(exp.getBaseExpression(), a1);
    }


    private static Class atomicValueClass = AtomicValue.class;
    private static Class charSequenceClass = CharSequence.class;

}
