package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalVariableReference;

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
        Class sequenceIterator = SequenceIterator; if (sequenceIterator==null) sequenceIterator = SequenceIterator = classForName("net.sf.saxon.om.SequenceIterator");
        compiler.declare(sequenceIterator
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
        Class valueRepresentation = ValueRepresentation; if (valueRepresentation==null) valueRepresentation = ValueRepresentation = classForName("net.sf.saxon.om.ValueRepresentation");
        // If the let binding already declared this Java variable as a ValueRepresentation it is
        // returned as is; otherwise the superclass's general conversion is used.
        if (compiler.isInstance(varName, valueRepresentation)) {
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
        Class item = Item; if (item==null) item = Item = classForName("net.sf.saxon.om.Item");
        // Variables declared as Item need no conversion; others go through Value.asItem in the
        // generated code.
        if (compiler.isInstance(varName, item)) {
            return varName;
        } else {
            String vblout = "v" + compiler.getUniqueNumber();
            Class item1 = Item; if (item1==null) item1 = Item = classForName("net.sf.saxon.om.Item");
            compiler.declare(item1, vblout, "Value.asItem(" + varName + ')', true);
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
        Class item = Item; if (item==null) item = Item = classForName("net.sf.saxon.om.Item");
        // Only a variable declared as a single Item is appended directly to the outputter;
        // sequence-valued variables use the superclass's iteration-based push.
        if (compiler.isInstance(varName, item)) {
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
    }
    // Table of Class objects for the classes used
    static java.lang.Class SequenceIterator; 
    static java.lang.Class ValueRepresentation; 
    static java.lang.Class Item; 
    /**
     * Support method for static compilation: translate a class name to an instance of class Class
     */
    static java.lang.Class classForName(String name) {
        try {
            return java.lang.Class.forName(name);
        } catch (java.lang.ClassNotFoundException err) {
            NoClassDefFoundError e2 = new NoClassDefFoundError();
            e2.initCause(err);
            throw e2;
        }
    }
}
