package com.welromex.codegen;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.om.Item;

/**
 * Compile code to evaluate a reference to an XPath variable
 */
public class VariableReferenceCompiler extends SequenceExpressionCompiler {
    /**
     * In servlet mode a global is read through a method that takes the context variable; otherwise
     * it is read as a plain field. Either way the name comes from the binding's slot number.
     */
    private static String globalVariableReference(CompilerService compiler, Binding binding) {
        if (compiler.isInServletMode()) {
            return "global" + binding.getLocalSlotNumber() +
                    "(" + compiler.getContextVariableName() + ")";
        } else {
            return "global" + binding.getLocalSlotNumber();
        }
    }
    /**
     * Compile an expression so that it returns a SequenceIterator in Java
     *
     * @param compiler service for code generation
     * @param expr     the expression to be evaluated
     * @return the name of a Java variable containing the result
     */
    public String compileToIterator(CompilerService compiler, Expression expr) {
        VariableReference exp = (VariableReference) expr;
        String vblout;
        final Binding binding = exp.getBinding();

        // Globals are checked first, so their slot number is used only to build the global name.
        if (binding.isGlobal()) {
            vblout = "v" + compiler.getUniqueNumber();
            compiler.emit("SequenceIterator " + vblout + " = Value.asIterator(" + globalVariableReference(compiler, binding) + ");");
            return vblout;
        } else if (binding.getLocalSlotNumber() != -1) {
            vblout = "v" + compiler.getUniqueNumber();
            compiler.emit("SequenceIterator " + vblout + " = Value.asIterator(" + compiler.getXPathVariableName(binding.getLocalSlotNumber()) + ");");
            return vblout;
        } else {
            throw new UnsupportedOperationException("Can't yet compile this kind of variable reference");
        }
    }

    /**
     * Compile an expression so that it returns an item in Java
     *
     * @param compiler service for code generation
     * @param expr     the expression to be evaluated
     * @return the name of a Java variable containing the result
     */

    public String compileToItem(CompilerService compiler, Expression expr) {
        VariableReference exp = (VariableReference) expr;
        String vblout;
        final Binding binding = exp.getBinding();
        // A fresh number is used up even when an existing variable is returned unchanged.
        vblout = "v" + compiler.getUniqueNumber();
        if (binding.isGlobal()) {
            String globalVar = globalVariableReference(compiler, binding);
            // When the variable is already known to be an Item, it is returned directly and the
            // Value.asItem conversion is skipped.
            if (compiler.isInstance(globalVar, Item.class)) {
                return globalVar;
            } else {
                compiler.declare(Item.class, vblout, "Value.asItem(" + globalVar + ")", true);
                return vblout;
            }
        } else if (binding.getLocalSlotNumber() != -1) {
            String localVar = compiler.getXPathVariableName(binding.getLocalSlotNumber());
            if (compiler.isInstance(localVar, Item.class)) {
                return localVar;
            } else {
                compiler.declare(Item.class, vblout, "Value.asItem(" + localVar + ")", true);
                return vblout;
            }
        } else {
            throw new UnsupportedOperationException("Can't yet compile this kind of variable reference");
        }
    }

    /**
     * Get the name of the Java variable in which a variable reference is evaluated
     * @param compiler the compiler service
     * @param ref the variable reference
     * @return the Java variable name
     */

    public static String getJavaVariableName(CompilerService compiler, VariableReference ref) {
        // This uses the same naming rule as the compile methods. It does not check for a slot
        // number of -1, so the caller must pass a reference whose binding has a slot.
        if (ref.getBinding().isGlobal()) {
            return globalVariableReference(compiler, ref.getBinding());
        } else {
            return compiler.getXPathVariableName(ref.getBinding().getLocalSlotNumber());
        }
    }
}
