package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FirstItemExpression;
import net.sf.saxon.om.Item;

/**
 * FirstItemExpressionCompiler generates bytecode to evaluate a call on the first() function,
 * which in the interpreter is implemented using the class FirstItemExpression
 */
public class FirstItemExpressionCompiler extends SingletonExpressionCompiler {

    /**
     * Only one item is read from the base iterator and the rest stay unread; an empty base
     * sequence yields null, the representation of an empty result.
     */
    public String compileToItem(CompilerService compiler, Expression expr) {
        FirstItemExpression exp = (FirstItemExpression)expr;
        String baseVar = compiler.compileToIterator(exp.getBaseExpression());
        int n = compiler.getUniqueNumber();
        String resultVar = "first" + n;
        compiler.declare(Item.class, resultVar, baseVar+".next()", true);
        return resultVar;
    }

}
