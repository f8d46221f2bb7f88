package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.instruct.Choose;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

/**
* ChooseCompiler compiles a Choose expression.
*/

public class ChooseCompiler extends ExpressionCompiler {

    /**
     * Generate the conditional code that is common to all deliveries, applying the supplied
     * action to each branch
     */

    private void compileFramework(CompilerService compiler,
                                   Expression expr,
                                   final ChooseAction action) {
        // Each condition's code writes into one shared boolean, and branches are nested rather
        // than chained.
        final Choose exp = (Choose)expr;
        String b = "b" + compiler.getUniqueNumber();

        final Expression[] conditions = exp.getConditions();
        final Expression[] actions = exp.getActions();
        // One boolean serves every condition, because each test is emitted right after the code
        // computing it. It starts false, which a condition that writes nothing leaves standing.
        compiler.declare(boolean.class, b, "false", false);
        int closers = 0;

        // For three ordinary conditions the output is if (b) {A} else { ...; if (b) {B} else {
        // ...; if (b) {C} } }, with three closers.
        for (int c=0; c<conditions.length; c++) {
            if (c == 0) {
                final String vbl = compiler.compileToEffectiveBooleanValue(conditions[0], new JavaAssignment(boolean.class, b));
                compiler.emit("if (" + vbl + ") {");
                closers++;
            } else if (c == conditions.length-1 && Literal.isConstantBoolean(conditions[c], true)) {
                compiler.emit("} else {");
            } else if (Literal.isConstantBoolean(conditions[c], true)) {
                // An always-true condition that is not last uses "else if (true)", so the "} else
                // {" emitted for the next condition remains legal Java.
                compiler.emit("} else if (true) {");
            } else {
                // The else comes before the condition's code, because evaluating a condition may
                // emit statements ahead of the if.
                compiler.emit("} else {");
                final String vbl = compiler.compileToEffectiveBooleanValue(conditions[c], new JavaAssignment(boolean.class, b));
                compiler.emit("if (" + vbl + ") {");
                closers++;
            }
            action.act(actions[c]);
        }
        // One closing brace is emitted for each if opened above.
        for (int i=0; i<closers; i++) {
            compiler.emit("}");
        }
    }

    /**
     * Compile a Choose expression, generating push-mode code
     */

    public void compilePush(CompilerService compiler, Expression expr) {
        final ChooseAction pushAction = new ChooseAction() {
            public void act(Expression action) {
                compiler.compilePush(action);
            }
        };

        compileFramework(compiler, expr, pushAction);
    }

    /**
     * Compile a Choose expression, generating iterator-mode code
     */

    public String compileToIterator(CompilerService compiler, Expression expr) {
        final int n = compiler.getUniqueNumber();
        final String vblout = "seq" + n;
        // The iterator starts empty, so when no branch is taken the result is an empty sequence.
        compiler.declare(SequenceIterator.class,
                vblout,
                "EmptyIterator.getInstance()", false);

        final ChooseAction iterateAction = new ChooseAction() {
            public void act(Expression action) {
                String vthen = compiler.compileToIterator(action);
                compiler.assign(vblout, vthen);
            }
        };

        compileFramework(compiler, expr, iterateAction);

        return vblout;
    }

    /**
     * Compile a Choose expression, generating getSingletonValue-mode code
     */

    public String compileToItem(CompilerService compiler, Expression expr) {
        final int n = compiler.getUniqueNumber();
        final String vblout = "item" + n;
        // The item stays null when no branch is taken.
        compiler.declare(Item.class,
                vblout,
                "null", false);

        final ChooseAction itemAction = new ChooseAction() {
            public void act(Expression action) {
                String vthen = compiler.compileToItem(action);
                compiler.assign(vblout, vthen);
            }
        };

        compileFramework(compiler, expr, itemAction);

        return vblout;
    }

    /**
     * Produce code to compute this expression and evaluate its effective boolean value,
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        compiler.getUniqueNumber();

        // Each branch writes the result, so a requested declaration is emitted once here and
        // turned into assignments. It starts false, the value when no branch is taken.
        if (result instanceof JavaDeclaration) {
            compiler.declare(boolean.class, result.getVariableName(), "false", false);
            result = new JavaAssignment(boolean.class, result.getVariableName());
        }
        final ReturnAction result2 = result;
        
        final ChooseAction ebvAction = new ChooseAction() {
            public void act(Expression action) {
                compiler.compileToEffectiveBooleanValue(action, result2);
            }
        };

        compileFramework(compiler, expr, ebvAction);

        return result.getVariableName();
    }

    /**
     * Produce code to compute this expression and return the result as a CharSequence
     */

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        final String vblout = "chars" + compiler.getUniqueNumber();
        // The result stays null when no branch is taken.
        compiler.declare(CharSequence.class,
                vblout,
                "null", false);

        final ChooseAction itemAction = new ChooseAction() {
            public void act(Expression action) {
                String vthen = compiler.compileToCharSequence(action);
                compiler.assign(vblout, vthen);
            }
        };

        compileFramework(compiler, expr, itemAction);

        return vblout;
    }

    /**
     * Interface defining the actions to be taken on each of the delivery operations
     */

    private interface ChooseAction {
        public void act(Expression branch);
    }
}
