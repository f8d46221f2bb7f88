/*
 * Generates Java source text that reads the context item in each evaluation mode the compiler asks
 * for: pushing it to the outputter, wrapping it in an iterator, returning it as an item, testing
 * its effective boolean value, or taking its string value. Every mode first calls
 * compileGetContextItem. That method returns the Java expression naming the context item and may
 * emit a runtime null check ahead of it. The statements are emitted in order, so the check always
 * comes before the code that uses the item.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;

/**
* This class handles compilation of a ContextItem expression.
*/

public class ContextItemCompiler extends ExpressionCompiler {

    public void compilePush(CompilerService compiler, Expression expr) {
        String origin = compileGetContextItem(compiler);
        // Appends the context item to the outputter with 0 and NodeInfo.ALL_NAMESPACES as the
        // extra arguments, so a node is copied together with all of its namespaces.
        compiler.emit(compiler.getOutputterVariableName() + ".append(" + origin + ", 0, NodeInfo.ALL_NAMESPACES);");
    }

    public String compileToIterator(CompilerService compiler, Expression expr) {
        String origin = compileGetContextItem(compiler);
        // The unique number keeps the declared name distinct from other generated variables; for
        // example, number 7 gives "s7".
        String var = "s" + compiler.getUniqueNumber();
        Class siClass = SequenceIterator.class;
        // Wraps the single item in a one-item iterator so callers that expect a sequence can
        // consume it.
        compiler.declare(siClass, var, "SingletonIterator.makeIterator(" + origin + ")", true);
        return var;
    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        // No extra code is needed, because the returned Java expression is itself the item.
        return compileGetContextItem(compiler);
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler,
                                            Expression expr,
                                            ReturnAction result) {
        String origin = compileGetContextItem(compiler);
        // The effective boolean value is computed over a one-item sequence, and the ReturnAction
        // decides how that value is stored; the variable it names is the result.
        compiler.emit(result.output(compiler, "ExpressionTool.effectiveBooleanValue(" +
                "SingletonIterator.makeIterator(" + origin + "))"));
        return result.getVariableName();
    }

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        String origin = compileGetContextItem(compiler);
        String var = "s" + compiler.getUniqueNumber();
        compiler.declare(String.class, var, origin + ".getStringValue()", true);
        return var;
    }

    /**
     * Returns a Java expression typed as NodeInfo, but unlike compileGetContextItem it emits no
     * null check.
     */
    public static String compileGetContextNode(CompilerService compiler) {
        String origin = compiler.getContextItemVariableName();
        if (origin.startsWith("node")) {
            // the context item variable is already known to hold a node
            return compiler.cast(origin, NodeInfo.class);
        } else {
            // Otherwise the node is extracted at runtime by getContextNode.
            return "getContextNode(" + origin + ")";
        }
    }

    public static String compileGetContextItem(CompilerService compiler) {
        String origin = compiler.getContextItemVariableName();
        // The check is emitted only when the name is exactly "context.getContextItem()". Any other
        // variable name is returned with no check.
        if (origin.equals("context.getContextItem()")) {
            compiler.emit("if (" + origin + " == null) {");
            compiler.emitDynamicError("The context item is undefined", "XPDY0002");
            compiler.emit("}");
        }
        return origin;
    }

}
