package com.welromex.codegen;

import com.welromex.deploy.CompiledClosure;
import com.welromex.extra.IndexedValue;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LazyExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

/**
* A compiler for let expressions
*/

public class LetExpressionCompiler extends SequenceExpressionCompiler {

    /**
     * Generate Java code to evaluate the expression, returning an iterator over
     * the result sequence.
     */

    public String compileToIterator(CompilerService compiler, Expression expr) {
        // Every entry point first emits the declaration of the bound variable and only then
        // compiles the action, so references to the variable inside the action find its Java name
        // already recorded.
        LetExpression exp = (LetExpression)expr;
        compileAssignment(compiler, exp);
        return compiler.compileToIterator(exp.getAction());
    }

    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
        LetExpression exp = (LetExpression)expr;
        compileAssignment(compiler, exp);
        return compiler.compileToValueRepresentation(exp.getAction());
    }

    public void compileAsLoop(CompilerService compiler, Expression expr, LoopAction action) {
        LetExpression exp = (LetExpression)expr;
        compileAssignment(compiler, exp);
        compiler.compileAsLoop(exp.getAction(), action);
    }

   /**
     * Generate Java code to evaluate the expression, pushing the results
     * to the current Outputter
     */

    public void compilePush(CompilerService compiler, Expression expr) {
        LetExpression exp = (LetExpression)expr;
        compileAssignment(compiler, exp);
        compiler.compilePush(exp.getAction());
    }

    /**
     * Generate Java code to evaluate the expression, returning a single item that is
     * the result of evaluation
     */

    public String compileToItem(CompilerService compiler, Expression expr) {
        LetExpression exp = (LetExpression)expr;
        compileAssignment(compiler, exp);
        return compiler.compileToItem(exp.getAction());
    }

    /**
     * Generate Java code to evaluate the expression, returning the effective
     * boolean value of the result sequence.
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler,
                                                   Expression expr,
                                                   ReturnAction result) {
        LetExpression exp = (LetExpression)expr;
        compileAssignment(compiler, exp);
        return compiler.compileToEffectiveBooleanValue(exp.getAction(), result);
    }

    /**
     * Generate Java code to evaluate the expression, returning
     * the result as a CharSequence
     */

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        LetExpression exp = (LetExpression)expr;
        compileAssignment(compiler, exp);
        return compiler.compileToCharSequence(exp.getAction());
    }

    /**
     * Produce code to assign a localvariable using a let expression
     */

    private void compileAssignment(CompilerService compiler, LetExpression exp) {
        // The declared Java type of the variable depends on the static cardinality of the bound
        // expression; later references check that type to decide whether the variable can be used
        // as an Item directly.
        Expression rhs = exp.getSequence();
        int card = rhs.getCardinality();
        String varName = "variable" + exp.getLocalSlotNumber();
        String xpathName = exp.getVariableName();
        if (Cardinality.allowsMany(card)) {
            compiler.emitComment("let $" + xpathName + " := ...");
            // An indexed variable wraps the whole iterator in an IndexedValue, so its items are
            // held for repeated keyed access rather than read once.
            if (exp.isIndexedVariable()) {
                String iterVar = compiler.compileToIterator(rhs);
                compiler.declare(IndexedValue.class, varName, "new IndexedValue(" + iterVar + ')', true);
                compiler.registerLocalVariable(IndexedValue.class, varName);
            } else if (exp.getNominalReferenceCount() == 1) {
                TypeHierarchy th = compiler.getTypeHierarchy();
                String iterVar = compiler.compileToIterator(rhs);
                compiler.declare(CompiledClosure.class, varName,
                    "new CompiledClosure(" + iterVar + ", " +
                            rhs.getItemType(th).getPrimitiveType() + ", " +
                            rhs.getCardinality() + ')', true);
                compiler.registerLocalVariable(CompiledClosure.class, varName);
            } else {
                // With several references and no index, the value is fully evaluated once into a
                // ValueRepresentation so each reference can reread it.
                String inVar = compiler.compileToValueRepresentation(rhs);
                compiler.declare(ValueRepresentation.class, varName, inVar, true);
            }
        } else if (rhs instanceof LazyExpression) {
            compiler.emitComment("let $" + xpathName + " := ... (lazy item evaluation)");
            String itemVar = LazyExpressionCompiler.compileToEvaluableItem(compiler, (LazyExpression)rhs);
            compiler.declare(ValueRepresentation.class, varName, itemVar, true);
        } else if (Cardinality.allowsZero(card)) {
            String itemVar = compiler.compileToItem(rhs);
            compiler.emitComment("let $" + xpathName + " := ...");
            compiler.declare(ValueRepresentation.class, varName,
                "(" + itemVar + " == null ? (ValueRepresentation)EmptySequence.getInstance() : (ValueRepresentation)" + itemVar + ")",
                    true);
        } else {
            String itemVar = compiler.compileToItem(rhs);
            compiler.emitComment("let $" + xpathName + " := ...");
            compiler.declare(Item.class, varName, itemVar, true);
        }

        // record the Java variable name that holds the value for this variable's slot
        compiler.setXPathVariableName(exp.getLocalSlotNumber(), varName);

    }
}
