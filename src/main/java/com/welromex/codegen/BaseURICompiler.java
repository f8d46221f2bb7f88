/*
 * Emits Java code for fn:base-uri over a single node argument, producing an AnyURIValue variable
 * that is null when the argument is empty or the node reports no base URI.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.BaseURI;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.AnyURIValue;

public class BaseURICompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression exp) {
        BaseURI f = (BaseURI)exp;
        String invar = compiler.compileToItem(f.getArguments()[0]);

        // One unique number suffixes both variables, so repeated calls get distinct names, e.g.
        // base7 and baseuri7.
        int n = compiler.getUniqueNumber();
        String tempvar = "base" + n;
        String outvar = "baseuri" + n;

        compiler.declare(AnyURIValue.class, outvar, null, false);
        compiler.emit("if ("  + invar + " == null) {");
        compiler.emit(outvar + " = null;");
        compiler.emit("} else {");
        compiler.declare(String.class, tempvar,
                compiler.cast(invar, NodeInfo.class) + ".getBaseURI()",
                true);
        compiler.emit(outvar + " = (" + tempvar + " == null ? null : new AnyURIValue(" + tempvar + "));");
        compiler.emit("}");
        return outvar;
    }

}
