package com.welromex.codegen;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Value;

/**
 * Compiler for Atomizer expressions: these are created where an implicit atomization is needed.
 * Unless the base expression is known to return only nodes, the generated code checks at
 * runtime whether each incoming item is a node or an atomic value.
 */

public class AtomizerCompiler extends SequenceExpressionCompiler {

    /**
     * The generated code calls Atomizer.getAtomizingIterator on the base iterator at run time. The
     * name of the declared iterator variable is returned.
     */
    public String compileToIterator(CompilerService compiler, Expression exp) {
        Atomizer iter = (Atomizer)exp;
        String baseVar = compiler.compileToIterator(iter.getBaseExpression());
        String resultVar = "atomizer" + compiler.getUniqueNumber();
        compiler.declare(SequenceIterator.class, resultVar,
                "Atomizer.getAtomizingIterator(" + baseVar + ")",
                true);
        return resultVar;
    }

    public void compileAsLoop(CompilerService compiler, Expression exp, final LoopAction action) {

        Atomizer iter = (Atomizer)exp;
        // A single unique number suffixes both the atomized-value variable and the index variable.
        // This stops nested atomizers in the same generated method from declaring the same names.
        final int n = compiler.getUniqueNumber();
        final String atomizedVar = "atomized" + n;
        final String indexVar = "i" + n;

        TypeHierarchy th = compiler.getTypeHierarchy();
        LoopAction outerAction;
        // This is a static type check. If every item of the base is a node, the generated code can
        // skip the per-item instanceof test.
        if (th.isSubType(iter.getBaseExpression().getItemType(th), Type.NODE_TYPE)) {
            // the expression will only return nodes, so no runtime checking needed
            outerAction = new LoopAction() {
                public void compileAction(CompilerService compiler, String itemVar) {
                    compiler.declare(Value.class, atomizedVar,
                            compiler.cast(itemVar, NodeInfo.class) + ".atomize()",
                            true);
                    // Atomizing one node can give zero, one or many atomic values, so the action
                    // runs once per value. With a length of zero the action never runs.
                    compiler.emit("for (int " + indexVar + "=0; " + indexVar + "<" + atomizedVar + ".getLength(); " + indexVar + "++) {");
                    action.compileAction(compiler, atomizedVar + ".itemAt(" + indexVar + ")");
                    compiler.emit("}");
               }
            };

        } else {
            // there might be atomic values in the input
            outerAction = new LoopAction() {
                public void compileAction(CompilerService compiler, String itemVar) {
                    // The item type is not known to be a node here, so the generated code tests
                    // each item at run time.
                    compiler.emit("if (" + itemVar +  " instanceof NodeInfo) {");
                    compiler.declare(Value.class, atomizedVar,
                            compiler.cast(itemVar, NodeInfo.class) + ".atomize()",
                            true);
                    compiler.emit("for (int " + indexVar + "=0; " + indexVar + "<" + atomizedVar + ".getLength(); " + indexVar + "++) {");
                    action.compileAction(compiler, atomizedVar + ".itemAt(" + indexVar + ")");
                    compiler.emit("}");
                    compiler.emit("} else {");
                    // Atomic items are already atomized, so they go to the action unchanged.
                    action.compileAction(compiler, itemVar);
                    compiler.emit("}");
                }
            };
        }

        // The base expression drives the loop, and outerAction is compiled once as its body.
        compiler.compileAsLoop(iter.getBaseExpression(), outerAction);
    }

}
