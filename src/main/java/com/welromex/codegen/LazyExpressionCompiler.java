/*
 * Compiles a lazy expression by delegating every evaluation mode directly to its base expression,
 * so the ordinary modes evaluate it eagerly. Only `compileToEvaluableItem` produces deferred
 * evaluation. It emits an anonymous `EvaluableItem` whose `evaluateItem` body holds the base
 * expression's compiled code. It then wraps that object in an `ItemClosure`, together with the
 * current context variable and the base expression's primitive type.
 */
package com.welromex.codegen;

import com.welromex.deploy.ItemClosure;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LazyExpression;
import net.sf.saxon.type.TypeHierarchy;

public class LazyExpressionCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {
        LazyExpression exp = (LazyExpression)expr;
        return compiler.compileToIterator(exp.getBaseExpression());
    }


    public void compilePush(CompilerService compiler, Expression expr) {
        LazyExpression exp = (LazyExpression)expr;
        compiler.compilePush(exp.getBaseExpression());

    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        LazyExpression exp = (LazyExpression)expr;
        return compiler.compileToItem(exp.getBaseExpression());
    }


    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction options) {
        LazyExpression exp = (LazyExpression)expr;
        return compiler.compileToEffectiveBooleanValue(exp.getBaseExpression(), options);
    }

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        LazyExpression exp = (LazyExpression)expr;
        return compiler.compileToCharSequence(exp.getBaseExpression());
    }

    public void compileAsLoop(CompilerService compiler, Expression expr, LoopAction action) {
        LazyExpression exp = (LazyExpression)expr;
        compiler.compileAsLoop(exp.getBaseExpression(), action);
    }

    /**
     * The returned name refers to the `ItemClosure` variable, not to the `EvaluableItem` emitted
     * first.
     */
    public static String compileToEvaluableItem(CompilerService compiler, LazyExpression exp) {
        int n = compiler.getUniqueNumber();
        String itemVar = "lazy" + n;
        compiler.emit("EvaluableItem " + itemVar + " = new EvaluableItem() {");
        compiler.emit("public Item evaluateItem(final XPathContext context) throws XPathException {");
        // While the base is compiled, code inside the anonymous class must use its `context`
        // parameter rather than the outer context variable. The pop has to come before any code is
        // emitted outside the class.
        compiler.pushContextVariable("context");
        String v = compiler.compileToItem(exp.getBaseExpression());
        compiler.popContextVariable();
        // The base expression's statements sit inside `evaluateItem`, so they run only when the
        // closure is evaluated, not where this declaration appears.
        compiler.emit("return " + v + ";");
        compiler.emit("}");
        compiler.emit("};");

        String icVar = "lazy" + n + "ic";
        TypeHierarchy th = compiler.getTypeHierarchy();
        // The primitive type code is taken from the base expression's static item type and is
        // passed to `ItemClosure` as an int.
        int primitiveType = exp.getBaseExpression().getItemType(th).getPrimitiveType();
        compiler.declare(ItemClosure.class, icVar,
            "new ItemClosure(" + itemVar + ", " + compiler.getContextVariableName() + ", " + primitiveType + ")", true);

        return icVar;
        
    }

}
