package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastItemExpression;
import net.sf.saxon.om.Item;

/**
 * LastItemExpressionCompiler generates code to evaluate a filter whose predicate is last(),
 * which in the interpreter is implemented using the class LastItemExpression
 */
public class LastItemExpressionCompiler extends SingletonExpressionCompiler {

    /**
     * The base iterator is read to its end, keeping the last item read; an empty base sequence
     * yields null, the representation of an empty result. The result is copied to a final
     * variable so that closures can refer to it.
     */
    public String compileToItem(CompilerService compiler, Expression expr) {
        LastItemExpression exp = (LastItemExpression)expr;
        String baseVar = compiler.compileToIterator(exp.getBaseExpression());
        // The unique number keeps the names distinct when this code is emitted more than once in
        // one method, for example for nested last() filters.
        int n = compiler.getUniqueNumber();
        String lastVar = "last" + n;
        String nextVar = "next" + n;
        String resultVar = "lastItem" + n;
        // Not final, because the loop reassigns it. An empty base leaves it null.
        compiler.declare(Item.class, lastVar, "null", false);
        compiler.emit("while (true) {");
        compiler.declare(Item.class, nextVar, baseVar + ".next()", true);
        compiler.emit("if (" + nextVar + " == null) break;");
        compiler.assign(lastVar, nextVar);
        compiler.emit("}"); // end while
        // Copying it to a final variable costs nothing and lets closures read the result.
        compiler.declare(Item.class, resultVar, lastVar, true);
        return resultVar;
    }

}
