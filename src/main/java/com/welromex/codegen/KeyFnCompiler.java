/*
 * Generates Java source for a `key()` call whose key name is known statically. It first has the
 * compiler produce the key's definition function. It then chooses the document to search: the one
 * holding the third argument's node, or else the one holding the context node. The key manager's
 * `selectByKey` is called once for a single value, or once per item through a `MappingFunction`
 * when the value may be a sequence. When a third argument is present, the resulting iterator is
 * then filtered to nodes within that node's subtree.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

public class KeyFnCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {
        KeyFn exp = (KeyFn)expr;
        StructuredQName kn = exp.getStaticKeyName();
        // A key name computed at runtime cannot be compiled. Code generation stops with an
        // exception rather than emitting code.
        if (kn == null) {
            throw new UnsupportedOperationException("Can't compile code using dynamic calls on key()");
        } else {
            // The key definition function must exist before any generated `selectByKey` call
            // refers to the key.
            compiler.makeKeyDefinitionFunction(kn);
        }
        int n = compiler.getUniqueNumber();
        String resultVar = "s" + n;

        String rootVar;
        String originVar = null;
        if (exp.getNumberOfArguments() == 3) {
            // if the call supplies a third argument, we search the document that holds it, otherwise
            // that of the context node; the results are then restricted to the subtree of that node
            originVar = compiler.declare(NodeInfo.class, "origin" + n,
                "getContextNode(" + compiler.compileToItem(exp.getArguments()[2]) + ")", true);
            rootVar = "root" + n;
            compiler.declare(NodeInfo.class, rootVar, originVar + ".getDocumentRoot()", true);
        } else {
            rootVar = "root" + n;
            compiler.declare(NodeInfo.class, rootVar,
                "getContextNode(" + compiler.getContextItemVariableName() + ").getDocumentRoot()", true);
        }

        Expression actualValue = exp.getArguments()[1];
        // A value that may have several items is mapped item by item, and `MappingIterator`
        // concatenates the node sequences returned for each. For values ("a", "b"), the result is
        // the nodes for "a" followed by the nodes for "b".
        if (Cardinality.allowsMany(actualValue.getCardinality())) {
            // Generate a mapping function to iterate over the values

            String masterVar = compiler.compileToIterator(actualValue);
            String cmf = "cmf" + n;
            compiler.emit("MappingFunction " + cmf + " = new MappingFunction() { // key() expression");
            compiler.emit("public SequenceIterator map(Item item) throws XPathException {");
            // The root is cast to `DocumentInfo` because `selectByKey` searches a whole document.
            // Each mapped item is cast to `AtomicValue` as the lookup value.
            compiler.emit("return "+ compiler.getContextVariableName() + ".getController().getKeyManager().selectByKey(" +
                    compiler.compileStructuredQName(kn) + ", " + compiler.cast(rootVar, DocumentInfo.class) +
                    ", " + compiler.cast("item", AtomicValue.class) + ", " + compiler.getContextVariableName() + ");");
            compiler.emit("}");
            compiler.emit("};");

            compiler.declare(SequenceIterator.class,
                  resultVar, "new MappingIterator(" + masterVar + ", " + cmf + ")", true);

        } else {
            // Call the key manager to process the value directly
            String masterVar = compiler.compileToItem(actualValue);
            compiler.declare(SequenceIterator.class,
                    resultVar,
                    compiler.getContextVariableName() + 
                            ".getController().getKeyManager().selectByKey(" +
                            compiler.compileStructuredQName(kn) +
                            ", " +
                            compiler.cast(rootVar, DocumentInfo.class) +
                            ", " + compiler.cast(masterVar, AtomicValue.class) +
                            ", " + compiler.getContextVariableName() +
                            ")", true);

        }
        // Only a call with a third argument sets `originVar`, so only that form is restricted to a
        // subtree.
        if (originVar != null) {
            String smf = "subtree" + n;
            compiler.emit("ItemMappingFunction " + smf + " = new ItemMappingFunction() { // key() subtree");
            compiler.emit("public Item map(Item item) throws XPathException {");
            // An `ItemMappingFunction` that returns null drops the item, so nodes outside the
            // origin's subtree are removed from the result.
            compiler.emit("return (Navigator.isAncestorOrSelf(" + originVar + ", (NodeInfo)item) ? item : null);");
            compiler.emit("}");
            compiler.emit("};");
            // The filtered iterator gets a fresh variable name, and `resultVar` is reassigned so
            // the caller receives the filtered sequence, not the unfiltered one.
            resultVar = compiler.declare(SequenceIterator.class, "s" + compiler.getUniqueNumber(),
                    "new ItemMappingIterator(" + resultVar + ", " + smf + ")", true);
        }
        return resultVar;
    }
}
