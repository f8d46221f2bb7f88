package com.welromex.codegen;

import com.welromex.deploy.CompiledMemoClosure;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.Cardinality;

/**
 * An ExpressionCompiler is able to generate code for a particular class
 * of expressions, in the form of Java-like expressions and statements.
 */


public abstract class ExpressionCompiler {

    /**
     * Generate code that writes the expression's result to the current outputter instead of
     * returning it.
     */
    public abstract void compilePush(CompilerService compiler, Expression expr);

    /**
     * Generate bytecode to evaluate and return a Saxon Item
     * @param compiler Encapsulates the common logic for all expression types
     * @param expr The expression to be compiled
     * @return the name of the local variable on the evaluation stack in which the item is held at run-time
     */

    public abstract String compileToItem(CompilerService compiler, Expression expr);

    /**
     * Generate bytecode to evaluate an expression and return an iterator over the result sequence
     * @param compiler Encapsulates the common logic for all expression types
     * @param expr The expression to be compiled
     * @return the name of the local variable on the evaluation stack in which the iterator is held at run-time
     */

    public abstract String compileToIterator(CompilerService compiler, Expression expr);

    /**
     * Generate bytecode to evaluate an expression and return its effect boolean value. We also pass
     * the ReturnAction, which says what to do with the result
     * @param compiler Encapsulates the common logic for all expression types
     * @param expr The expression to be compiled
     * @param action Says what to do with the result
     * @return the name of the local variable on the evaluation stack in which the result is held at run-time
     */

    public abstract String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction action);

    /**
     * Generate bytecode to evaluate an expression and return its result as a CharSequence
     * @param compiler Encapsulates the common logic for all expression types
     * @param expr The expression to be compiled
     * @return the name of the local variable on the evaluation stack in which the result is held at run-time
     */

    public abstract String compileToCharSequence(CompilerService compiler, Expression expr);

    /**
     * Generate bytecode to evaluate an expression and return an value - typically used
     * to evaluate the variable in a VariableReference
     * @param compiler Encapsulates the common logic for all expression types
     * @param expr The expression to be compiled
     * @return the name of the local variable on the evaluation stack in which the value is held at run-time
     */

    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
        // The closure wraps this iterator together with the static primitive item type and
        // cardinality, both written into the generated source as literal numbers.
        final String iterVar = compiler.compileToIterator(expr);
        final int n = compiler.getUniqueNumber();
        String jexp = "new CompiledMemoClosure(" + iterVar +
                // the primitive item type
                ", " + expr.getItemType(compiler.getTypeHierarchy()).getPrimitiveType() +
                // the cardinality
                ", " + expr.getCardinality() +

                ")";        
        // The fresh number keeps this name from clashing with other generated variables.
        final String valueVariable = "val" + n;
        return compiler.declare(CompiledMemoClosure.class, valueVariable, jexp, true);
    }

    /**
     * Compile the expression to generate a loop processing each value in the result sequence
     * @param compiler Encapsulates the common logic for all expression types
     * @param expr the expression to be compiled
     * @param action the action to be performed on the result sequence
     */

    public void compileAsLoop(CompilerService compiler, Expression expr, LoopAction action) {
        // The loop shape follows the static cardinality, but the action's code always sits inside
        // a while loop, so a break in the action ends it in every shape.
        final int n = compiler.getUniqueNumber();
        if (expr.getCardinality() == StaticProperty.EXACTLY_ONE) {
            String itemVar = compiler.compileToItem(expr);
            // A while loop ending in break runs the action exactly once while giving it the same
            // loop body as the other two shapes.
            compiler.emit("while (true) { // once only");
            action.compileAction(compiler, itemVar);
            compiler.emit("break;");
            compiler.emit("}");

        } else if (Cardinality.allowsMany(expr.getCardinality())) {
            String iterVar = compiler.compileToIterator(expr);
            String itemVar = "item" + n;
            compiler.emit("while (true) {");
            // Declared inside the loop so each pass reads the next item; a null from next() marks
            // the end of the sequence.
            compiler.declare(Item.class, itemVar, iterVar + ".next()", true);
            compiler.emit("if (" + itemVar + " == null) break;");
            action.compileAction(compiler, itemVar);
            compiler.emit("}");

        } else {
            // Optional case: the item is null for an empty result, so the loop body is skipped
            // entirely.
            String itemVar = compiler.compileToItem(expr);
            compiler.emit("while (" + itemVar + " != null) { // at most once");
            action.compileAction(compiler, itemVar);
            compiler.emit("break;");
            compiler.emit("}");

        }
    }

}
