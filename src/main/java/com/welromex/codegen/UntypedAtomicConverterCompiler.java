/*
 * Generates Java source that converts untypedAtomic values to a required item type, either for a
 * whole sequence or for a single item. When the expression reports that not every item is
 * converted, the generated code tests each item with instanceof and passes other items through
 * unchanged. Otherwise it converts every item without a test. Each method takes a fresh unique
 * number to name the variables it emits.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.UntypedAtomicConverter;
import net.sf.saxon.value.AtomicValue;

/**
 * Compiler class for UntypedAtomicConverter
*/

public class UntypedAtomicConverterCompiler extends SequenceExpressionCompiler
{

    public UntypedAtomicConverterCompiler() {
    }

    public String compileToIterator(CompilerService compiler, Expression expr) {
        UntypedAtomicConverter uac = (UntypedAtomicConverter)expr;
        String baseIter = compiler.compileToIterator(uac.getBaseExpression());
        String type = compiler.compileItemType(uac.getRequiredItemType());

        boolean allItemsConverted = uac.areAllItemsConverted();

        int n = compiler.getUniqueNumber();

        String mapperName = "convertUntyped" + n;
        String iterName = "s" + n;
        String contextVar = "fc" + n;

        // The context is copied into a final local so the anonymous mapping class emitted next can
        // capture it.
        compiler.emit("final XPathContext " + contextVar + " = " + compiler.getContextVariableName() + ";");

        compiler.emit("ItemMappingFunction " + mapperName + " = new ItemMappingFunction() { // convert untypedAtomic");
        compiler.emit("public Item map(Item item) throws XPathException {");
        // With the test, the emitted body reads "if (item instanceof UntypedAtomicValue) { return
        // ...convert(...); } else { return item; }".
        if (!allItemsConverted) {
            compiler.emit("if (item instanceof UntypedAtomicValue) {");
        }
        compiler.emit("return ((UntypedAtomicValue)item).convert(" + type + ", " +
                contextVar + ");");
        if (!allItemsConverted) {
            compiler.emit("} else {");
            compiler.emit("return item;");
            compiler.emit("}");
        }
        compiler.emit("}");
        compiler.emit("};");

        // The base iterator is wrapped so that the mapper runs on each item, and the name of this
        // wrapped iterator is returned.
        compiler.emit("SequenceIterator " + iterName + " = new EveryItemMappingIterator(" +
                                    baseIter + ", " + mapperName + ");");

        return iterName;
    }

    public String compileToItem(CompilerService compiler, Expression expr) {

        UntypedAtomicConverter uac = (UntypedAtomicConverter)expr;
        String baseItem = compiler.compileToItem(uac.getBaseExpression());
        String castItem = compiler.cast(baseItem, AtomicValue.class);
        String type = compiler.compileItemType(uac.getRequiredItemType());
        boolean allItemsConverted = uac.areAllItemsConverted();
        int n = compiler.getUniqueNumber();
        String resultVar = "converted" + n;

        String converter = castItem +
                ".convert(" + type + ", " + compiler.getContextVariableName() + ")";
        // For base item "b", this gives "(b instanceof UntypedAtomicValue ? <cast>.convert(type,
        // ctx) : <cast>)", so both branches are AtomicValue.
        if (!allItemsConverted) {
            converter = "(" + baseItem + " instanceof UntypedAtomicValue ? " +
                converter + " : " + castItem + ")";
        }
        // The result of declare is returned, so callers refer to the converted value through the
        // declared variable.
        return compiler.declare(AtomicValue.class, resultVar, converter, true);

    }

}
