/*
 * Generates Java source that tests a node against a pattern by emitting statements through
 * CompilerService that narrow a boolean variable in the generated code. For a location-path
 * pattern it emits the node test, then the filter predicates, then the parent step and the
 * ancestor step. The parent step recurses on the parent node, and the ancestor step walks upward
 * through getParent, compiling each test as a PatternMatchExpression. Each "} else {" it opens is
 * counted and closed at the end, so later checks run only after earlier ones passed.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PatternMatchExpression;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.LocationPathPattern;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;

/**
 * This class provides utility methods for Pattern tests against a node, used both for match and non-match
 */
public class PatternCompiler {

    /**
     * Emits Java that clears booleanVar, which the caller sets to true, when the node in nodeVar
     * does not match pat. Other pattern kinds emit nothing, so booleanVar keeps its value.
     */
    public static void compileToEffectiveBooleanValue(CompilerService compiler, String nodeVar, Pattern pat, String booleanVar) {

        // The number makes the ctx, parent and ancestorMatch names unique, so a recursive call for
        // a parent pattern declares different variables in the generated code.
        int n = compiler.getUniqueNumber();
        if (pat instanceof NodeTestPattern) {
            NodeTest nt = ((NodeTestPattern)pat).getNodeTest();
            String ntVar = compiler.compileNodeTest(nt);
            // The node test is ANDed in, so a false left by an outer step stays false.
            compiler.assign(booleanVar, booleanVar + " && " + ntVar + ".matches(" + nodeVar + ")");
        } else if (pat instanceof LocationPathPattern) {
            NodeTest nt = ((LocationPathPattern)pat).getNodeTest();
            int closers = 0;
            // AnyNodeTest accepts every node, so no test and no extra block is emitted and closers
            // stays at zero.
            if (!(nt instanceof AnyNodeTest)) {
                String ntVar = compiler.compileNodeTest(nt);
                compiler.emit("if (!" + ntVar + ".matches(" + nodeVar + ")) {");
                compiler.assign(booleanVar, "false");
                // This else block stays open, so the filter, parent and ancestor code emitted
                // below runs only when the node test passed.
                compiler.emit("} else {");
                closers++;
            }

            Expression[] filters = ((LocationPathPattern)pat).getFilters();
            // A null array means the pattern has no predicates, and no context is created.
            if (filters != null) {
                String contextVar = "ctx" + n;
                compiler.emit("final XPathContext " + contextVar + " = " + compiler.getContextVariableName() + ".newContext();");
                compiler.emit(contextVar + ".setCurrentIterator(SingletonIterator.makeIterator(" + nodeVar + "));");
                // The filters are evaluated with the node as context item, each only while the
                // earlier ones hold.
                compiler.pushContextVariable(contextVar);
                // Compiled filters refer to the names pushed here, and the pops below restore the
                // caller's names in reverse order.
                compiler.pushContextItemVariable(nodeVar);
                for (int f=0; f<filters.length; f++) {
                    if (filters[f] != null) {
                        compiler.emit("if (" + booleanVar + ") {");
                        // The JavaAssignment writes each filter's result straight into booleanVar.
                        compiler.compileToEffectiveBooleanValue(filters[f], new JavaAssignment(boolean.class, booleanVar));
                        compiler.emit("}");
                    }
                }
                compiler.popContextItemVariable();
                compiler.popContextVariable();
            }

            Pattern parentPattern = ((LocationPathPattern)pat).getParentPattern();
            if (parentPattern != null) {
                String parentVar = "parent" + n;
                // A node without a parent cannot match a pattern that has a parent step, so that
                // case sets the result to false.
                compiler.declare(NodeInfo.class, parentVar, nodeVar + ".getParent()", true);
                compiler.emit("if (" + parentVar + " == null) {");
                compiler.assign(booleanVar, "false");
                compiler.emit("} else {");
                // The recursive call tests the parent against the parent pattern with the same
                // booleanVar, so every step of the chain must hold.
                compileToEffectiveBooleanValue(compiler, parentVar, parentPattern, booleanVar);
                // Counts the else opened above, which stays open around the ancestor code.
                closers++;
            }
            Pattern ancestor = ((LocationPathPattern)pat).getAncestorPattern();
            if (ancestor != null) {
                String parentVar = "parent" + n;
                String ancestorMatchVar = "ancestorMatch" + n;
                // Starts false, so a walk that reaches the root without a hit leaves the result
                // false.
                compiler.declare(boolean.class, ancestorMatchVar, "false", false);
                // The search starts at the parent, so the node itself is never tested against the
                // ancestor pattern.
                compiler.declare(NodeInfo.class, parentVar, nodeVar + ".getParent()", false);
                compiler.emit("while (true) {");
                compiler.emit("if (" + parentVar + " == null) break;");
                // Each ancestor in turn is tested as the context item, nearest first.
                compiler.pushContextItemVariable(parentVar);
                compiler.compileToEffectiveBooleanValue(new PatternMatchExpression(ancestor),
                        new JavaAssignment(boolean.class, ancestorMatchVar));
                compiler.popContextItemVariable();
                // The walk stops at the nearest matching ancestor.
                compiler.emit("if (" + ancestorMatchVar + ") break;");
                compiler.emit(parentVar + " = " + parentVar + ".getParent();");
                compiler.emit("} ");
                compiler.emit("if (!" + ancestorMatchVar + ") {");
                compiler.assign(booleanVar, "false");
                compiler.emit("}");
            }
            // Closes the open else blocks. For example, a name test with a parent step opens two
            // blocks, so two braces are emitted here.
            for (int i=0; i<closers; i++) {
                compiler.emit("}");
            }

        }
    }
}
