package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;

/**
 * This class supports compilation of expressions that evaluate the value of a variable
 * declared locally within the function. These are usually translated
 * into local variables in the generated class.
 */

public class LocalVariableReferenceCompiler extends SequenceExpressionCompiler {

    /**
     * Generate Java code to evaluate the expression, returning an iterator over
     * the result sequence.
     */

    public String compileToIterator(CompilerService compiler, Expression expr) {
        LocalVariableReference exp = (LocalVariableReference)expr;
        // Each call declares a fresh variable because the unique number differs, so two iterators
        // over the same variable do not share position.
        String vblout = "v" + compiler.getUniqueNumber();
        compiler.declare(SequenceIterator.class
            , vblout, "Value.asIterator(" + compiler.getXPathVariableName(exp.getSlotNumber()) + ')', true);
        return vblout;
    }

   /**
     * Generate Java code to evaluate the expression, returning the value
     * of the variable.
     */

    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
        LocalVariableReference exp = (LocalVariableReference)expr;
        String varName = compiler.getXPathVariableName(exp.getSlotNumber());
        // If the let binding already declared this Java variable as a ValueRepresentation it is
        // returned as is; otherwise the superclass's general conversion is used.
        if (compiler.isInstance(varName, ValueRepresentation.class)) {
            return varName;
        }
        return super.compileToValueRepresentation(compiler, expr);
    }

    /**
     * Generate Java code to evaluate the expression, returning a single item that is
     * the result of evaluation
     */

    public String compileToItem(CompilerService compiler, Expression expr)  {
        LocalVariableReference exp = (LocalVariableReference)expr;
        String varName = compiler.getXPathVariableName(exp.getSlotNumber());
        // Variables declared as Item need no conversion; others go through Value.asItem in the
        // generated code.
        if (compiler.isInstance(varName, Item.class)) {
            return varName;
        } else {
            String vblout = "v" + compiler.getUniqueNumber();
            compiler.declare(Item.class, vblout, "Value.asItem(" + varName + ')', true);
            return vblout;
        }

    }

    /**
     * Generate Java code to evaluate the expression, pushing the results
     * to the current Outputter
     */

     public void compilePush(CompilerService compiler, Expression expr) {
        LocalVariableReference exp = (LocalVariableReference)expr;
        String varName = compiler.getXPathVariableName(exp.getSlotNumber());
        // Only a variable declared as a single Item is appended directly to the outputter;
        // sequence-valued variables use the superclass's iteration-based push.
        if (compiler.isInstance(varName, Item.class)) {
            compiler.emit(compiler.getOutputterVariableName() +
                    ".append(" + varName + ", 0, NodeInfo.ALL_NAMESPACES);");
        } else {
            super.compilePush(compiler, expr);
        }
    }

    /**
     * Generate Java code to evaluate the expression, returning
     * the result as a CharSequence
     */

    public String compileToCharSequence(CompilerService compiler, Expression expr) {

        String item = compileToItem(compiler, expr);
        // compileToItem may yield null for an empty value, which becomes the empty string here.
        return "(" + item + " == null ? \"\" : " + item + ".getStringValueCS())";
    }}
