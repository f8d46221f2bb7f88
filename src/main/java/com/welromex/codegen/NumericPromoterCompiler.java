/*
 * Generates Java source that promotes items to a required numeric type, as an iterator, a single
 * item or a loop body. Every form goes through compileNumericPromotion. It emits a guard that
 * accepts only NumericValue or UntypedAtomicValue items, converts them to the built-in type named
 * by the required-type code, and raises XPTY0004 for anything else.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.NumericPromoter;
import net.sf.saxon.om.Item;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInType;

/**
 * This class is used to compile numeric promotion expressions
 */
public class NumericPromoterCompiler extends SequenceExpressionCompiler {

    /**
     * The promotion code becomes the body of an anonymous ItemMappingFunction. Passing "return" as
     * the output prefix makes the emitted line read return((AtomicValue)item).convert(...), and
     * the ItemMappingIterator applies it lazily to each base item.
     */
    public String compileToIterator(CompilerService compiler, Expression exp0) {
        NumericPromoter exp = (NumericPromoter)exp0;
        String sequenceVar = compiler.compileToIterator(exp.getBaseExpression());
        int n = compiler.getUniqueNumber();
        String mf = "mf" + n;
        String resultVar = "s" + n;
        compiler.emit("ItemMappingFunction " + mf + " = new ItemMappingFunction() { // numeric promotion ");
        compiler.emit("public Item map(Item item) throws XPathException {");
        compileNumericPromotion(compiler, "item", "return", exp.getRequiredType());
        compiler.emit("}");
        compiler.emit("};");
        compiler.emit("SequenceIterator " + resultVar + " = new ItemMappingIterator(" + sequenceVar + ", " + mf + ");");
        return resultVar;
    }

    public String compileToItem(final CompilerService compiler, Expression exp0) {
        final NumericPromoter exp = (NumericPromoter)exp0;
        int n = compiler.getUniqueNumber();
        String num = "num" + n;
        String var = compiler.compileToItem(exp.getBaseExpression());
        compiler.declare(Item.class, num, "null", false);
        compileNumericPromotion(compiler, var, num + " = ", exp.getRequiredType());
        return num;
    }

    public void compileAsLoop(final CompilerService compiler, Expression exp0, final LoopAction action) {
        final NumericPromoter exp = (NumericPromoter)exp0;
        final int req = exp.getRequiredType();
        int n = compiler.getUniqueNumber();
        final String outVar = "num" + n;
        LoopAction convertAction = new LoopAction() {
            public void compileAction(CompilerService compiler, String itemVar) {
                compileNumericPromotion(compiler, itemVar, outVar + " = ", req);
                action.compileAction(compiler, outVar);
            }
        };
        // One variable declared before the loop receives each converted item in turn, and the
        // wrapped action is given its name rather than the raw item variable.
        compiler.emit("Item " + outVar + " = null;");
        compiler.compileAsLoop(exp.getBaseExpression(), convertAction);
    }

    /**
     * outVar is a code prefix, not a variable name: either "return" or "name = ". The convert call
     * is concatenated straight after it, so one body serves both emitted forms.
     */
    private void compileNumericPromotion(CompilerService compiler, String inVar, String outVar, int requiredType) {
        compiler.emit("if (" + inVar + " instanceof NumericValue || " + inVar + " instanceof UntypedAtomicValue) {");
        compiler.emit(outVar +
                        "((AtomicValue)" + inVar + ").convert(" + compiler.compileItemType((AtomicType) BuiltInType.getSchemaType(requiredType)) + ", " +
                        compiler.getContextVariableName() + ");");
        compiler.emit("} else {");
        compiler.emitDynamicError("Cannot promote non-numeric value", "XPTY0004");
        compiler.emit("}");

    }

}
