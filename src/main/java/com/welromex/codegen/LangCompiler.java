package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Lang;
import net.sf.saxon.om.NodeInfo;

/**
 * Compiles lang() to a call on Lang.isLang, storing the boolean through the supplied result
 * action.
 */
public class LangCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        Lang exp = (Lang)expr;
        String langVar = compiler.compileToItem(exp.getArguments()[0]);
        // A compiled "null" literal, or a null at run time, means an empty language argument, which
        // is passed as the empty string.
        langVar = (langVar.equals("null") ? "\"\"" : "(" + langVar + " == null ? \"\" : " + langVar + ".getStringValue())");
        String nodeVar;
        if (exp.getNumberOfArguments() == 2) {
            nodeVar = compiler.compileToItem(exp.getArguments()[1]);
        } else {
            nodeVar = compiler.getContextItemVariableName();
        }
        String calc = "Lang.isLang(" + langVar + ", " + compiler.cast(nodeVar, NodeInfo.class) + ")";
        compiler.emit(result.output(compiler, calc));
        return result.getVariableName();
    }

}
