/*
 * Generates push code that writes a comment node to the outputter. A string literal is embedded
 * directly, while other content is evaluated at run time, converted to a string and checked before
 * it is written.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.instruct.Comment;

public class CommentCompiler extends PushExpressionCompiler {

    public void compilePush(CompilerService compiler, Expression expr) {
        Comment exp = (Comment)expr;
        int n = compiler.getUniqueNumber();

        String contentVar;
        Expression contentExp = exp.getSelect();
        if (contentExp instanceof StringLiteral) {
            contentVar = CompilerService.javaEscape(((StringLiteral) contentExp).getStringValue());
        } else {
            String contentItemVar = compiler.compileToItem(contentExp);
            contentVar = "commentContent" + n;
            compiler.declare(String.class, contentVar, contentItemVar + ".getStringValue()", false);
            // The generated check raises XQDY0072 when the content contains "--" or ends with "-".
            // For example, "a-" fails and "a-b" passes, and an empty string passes because of the
            // length guard.
            compiler.emit("if (" + contentVar + ".indexOf(\"--\") >= 0 || (" + contentVar +
                             ".length() > 0 && " + contentVar + ".charAt(" + contentVar + ".length()-1) == '-')) {");
            compiler.emitDynamicError("Invalid characters in content of comment", "XQDY0072");
            compiler.emit("}");
        }

        String outVar = compiler.getOutputterVariableName();
        compiler.emitComment("create comment");
        compiler.emit(outVar + ".comment(" + contentVar + ", 0, 0);");
    }



}
