/*
 * Generates Java code that extracts one named component from an atomic value. It emits a
 * getComponent call whose constant name comes from the expression's required component.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Component;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

public class ComponentCompiler extends SingletonExpressionCompiler {


    public String compileToItem(CompilerService compiler, Expression exp) {

        Component comp = (Component)exp;
        Expression arg = comp.getArguments()[0];
        String compName = comp.getRequiredComponentAsString();
        String invar = compiler.compileToItem(arg);
        String outvar = "part" + compiler.getUniqueNumber();

        String jexp = compiler.cast(invar, AtomicValue.class) + ".getComponent(Component." + compName + ")";
        // When the argument may be empty, the result starts as null and is assigned only if the
        // input item is non-null. Otherwise it is declared directly from the getComponent call.
        if (Cardinality.allowsZero(arg.getCardinality())) {
            compiler.declare(AtomicValue.class, outvar, "null", false);
            compiler.emit("if (" + invar + " != null) {");
            compiler.assign(outvar, jexp);
            compiler.emit("}");           
        } else {
            compiler.declare(AtomicValue.class, outvar, jexp, true);
        }
        return outvar;

    }


}
