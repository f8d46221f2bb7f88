/*
 * Generates Java source that checks items against a required item type at runtime and raises a
 * dynamic error built from the role locator when an item fails. There are three ways in: a single
 * item, an iterator, and push output. All three emit the same check through `compileErrorCheck`,
 * which writes an `if` block whose body is the error. The iterator form wraps the base iterator in
 * a generated `ItemMappingFunction` that checks each item and returns it unchanged. Push output
 * appends each checked item to the outputter with the expression's location id.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.Cardinality;

public class ItemCheckerCompiler extends SequenceExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expr) {
        ItemChecker exp = (ItemChecker)expr;
        ItemType requiredType = exp.getRequiredType();
        RoleLocator role = exp.getRoleLocator();
        // The checked item variable is returned unchanged, so the caller goes on using the base
        // expression's value once the check has been emitted.
        String itemVar = compiler.compileToItem(exp.getBaseExpression());
        // If the base may be empty, its item variable may be null at runtime, so the check must
        // let null pass rather than report it as a type error.
        boolean allowEmpty = Cardinality.allowsZero(exp.getBaseExpression().getCardinality());
        compileErrorCheck(itemVar, requiredType, allowEmpty, compiler, role);
        return itemVar;
    }


    public String compileToIterator(CompilerService compiler, Expression expr) {
        ItemChecker exp = (ItemChecker)expr;
        ItemType requiredType = exp.getRequiredType();
        RoleLocator role = exp.getRoleLocator();
        String sequenceVar = compiler.compileToIterator(exp.getBaseExpression());
        int n = compiler.getUniqueNumber();
        String mf = "itemCheck" + n;
        String resultVar = "s" + n;
        compiler.emit("ItemMappingFunction " + mf + " = new ItemMappingFunction() { // check item type");
        compiler.emit("public Item map(Item item) throws XPathException {");
        // The check is written against the mapping function's own parameter `item`, with no null
        // guard, and it runs once per item as the iterator is consumed.
        compileErrorCheck("item", requiredType, false, compiler, role);
        compiler.emit("return item;");
        compiler.emit("}");
        compiler.emit("};");
        // `EveryItemMappingIterator` applies the function lazily, so type errors surface only when
        // the generated iterator is read.
        compiler.emit("SequenceIterator " + resultVar + " = new EveryItemMappingIterator(" +
                sequenceVar + ", " + mf + ");");
        return resultVar;

    }

    private void compileErrorCheck(String itemVar,
                                   ItemType requiredType,
                                   boolean allowEmpty,
                                   CompilerService compiler,
                                   RoleLocator role) {

        String typeVar = compiler.compileItemType(requiredType);
        // With `allowEmpty` set, item `i4` and type `xs:string` produce `if (i4!=null && !(i4
        // instanceof StringValue)) {`.
        String precondition = (allowEmpty ? itemVar + "!=null && " : "");
        // Try to identify some cases which are common enough to be worth optimizing.
        if (requiredType == AnyNodeTest.getInstance()) {
            compiler.emit("if (" + precondition + "!(" + itemVar + " instanceof NodeInfo)) {");
        } else if(requiredType.equals(BuiltInAtomicType.ANY_ATOMIC)) {
            compiler.emit("if (" + precondition + "!(" + itemVar + " instanceof AtomicValue)) {");
        } else if(requiredType.equals(BuiltInAtomicType.STRING)) {
            compiler.emit("if (" + precondition + "!(" + itemVar + " instanceof StringValue)) {");
        } else if(requiredType.equals(BuiltInAtomicType.NUMERIC)) {
            compiler.emit("if (" + precondition + "!(" + itemVar + " instanceof NumericValue)) {");
        } else if(requiredType.equals(BuiltInAtomicType.BOOLEAN)) {
            compiler.emit("if (" + precondition + "!(" + itemVar + " instanceof BooleanValue)) {");
        } else if(requiredType.equals(BuiltInAtomicType.ANY_URI)) {
            compiler.emit("if (" + precondition + "!(" + itemVar + " instanceof AnyURIValue)) {");
        } else {
            compiler.emit("if (" + precondition + "!" + typeVar + ".matchesItem(" + itemVar + ", true, config)) {");
        }
        // The error message is composed now, at compile time, from the role and the required type,
        // so the generated code carries fixed text and the role's error code.
        compiler.emitDynamicError(role.composeRequiredMessage(requiredType, compiler.getNamePool()), role.getErrorCode());
        // Closes the `if` block opened by whichever branch above was taken. Callers emit their
        // next statement after it.
        compiler.emit("}");
    }


    public void compilePush(CompilerService compiler, Expression expr) {
        int loc = expr.getLocationId();
        ItemChecker exp = (ItemChecker)expr;
        ItemType requiredType = exp.getRequiredType();
        RoleLocator role = exp.getRoleLocator();
        // A sequence that may hold several items is pulled in a loop, and each non-null item is
        // checked and appended. A singleton is checked and appended only when it is non-null.
        if (Cardinality.allowsMany(exp.getCardinality())) {
            String iter = compileToIterator(compiler, exp);
            String vbl = "it" + compiler.getUniqueNumber();
            compiler.emit("while (true) {");
            // The loop ends when `next()` returns null, which is the iterator's end-of-sequence
            // signal.
            compiler.emit("Item " + vbl + " = " + iter + ".next();");
            compiler.emit("if (" + vbl + " == null) break;");
            compileErrorCheck(vbl, requiredType, false, compiler, role);
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + vbl + ", " + loc + ", NodeInfo.ALL_NAMESPACES);");
            compiler.emit("}");


        } else {
            // `compileToItem` has already emitted a check that lets null pass. The `if` here keeps
            // an empty result from being appended.
            String item = compileToItem(compiler, exp);
            compiler.emit("if (" + item + " != null) {");
            compileErrorCheck(item, requiredType, false, compiler, role);
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + item + ", " + loc + ", NodeInfo.ALL_NAMESPACES);");
            compiler.emit("}");

        }
    }
}
