package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.instruct.ProcessingInstruction;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * A Compiler for ProcessingInstruction expressions
 */
public class ProcessingInstructionCompiler extends PushExpressionCompiler {

    /** Generate Java code to evaluate the expression in push mode, that is,
     * send the "output" of the expression to the current outputter.
     * @param compiler The CompilerService class which provides helper routines to the Compiler
     * @param expr The expression to be evaluated
     */
    public void compilePush(CompilerService compiler, Expression expr) {

        // Emits a processingInstruction call on the current outputter. Name and content come from
        // literals at compile time, or are computed and checked at run time.
        ProcessingInstruction exp = (ProcessingInstruction)expr;

        // Compile the name expression to Java code

        int n = compiler.getUniqueNumber();

        // Optimize the case where the name expression is a constant
        Expression nameExp = exp.getNameExpression();
        String nameVar;
        Value nameVal = nameExp instanceof Literal ? ((Literal)nameExp).getValue() : null;
        // A literal string name is trimmed and embedded as a Java string literal. Only a computed
        // name gets the run-time NCName and "xml" checks below.
        if (nameVal instanceof StringValue) {
            nameVar = CompilerService.javaEscape(Whitespace.trim(((StringValue)nameVal).getStringValueCS()));
        } else {
            String nameItemVar = compiler.compileToItem(nameExp);
            nameVar = "pitarget" + n;
            // From here on, nameVar holds the name returned by declare, and both the emitted
            // checks and the final call refer to it.
            nameVar = compiler.declare(String.class, nameVar,
                    "Whitespace.trim(" + nameItemVar + ".getStringValueCS()).toString()", true);
            compiler.emit("if (!getConfiguration().getNameChecker().isValidNCName(" + nameVar + ")) {");
            compiler.emitDynamicError("Invalid processing instruction name", "XQDY0041");
            compiler.emit("}");
            // equalsIgnoreCase rejects every case mix, e.g. "XML", "xml" or "Xml".
            compiler.emit("if (" + nameVar + ".equalsIgnoreCase(\"xml\")) {");
            compiler.emitDynamicError("Processing instruction cannot be named 'xml' in upper or lower case", "XQDY0041");
            compiler.emit("}");
        }

        // Compile the select expression to Java code

        Expression contentExp = exp.getSelect();
        String contentVar;
        Value contentVal = contentExp instanceof Literal ? ((Literal)contentExp).getValue() : null;
        if (contentVal instanceof StringValue) {
            // Only leading whitespace is removed from literal content; trailing whitespace is
            // kept.
            contentVar = CompilerService.javaEscape(Whitespace.removeLeadingWhitespace(((StringValue)contentVal).getStringValueCS()));
        } else {
            String contentItemVar = compiler.compileToItem(contentExp);
            contentVar = "piContent" + n;
            // Declared non-final because the whitespace-stripped value is assigned back to it
            // below.
            compiler.declare(String.class, contentVar,
                    contentItemVar + ".getStringValue()", false);
            // The "?>" check runs before leading whitespace is stripped. Stripping cannot create
            // or remove that two-character sequence.
            compiler.emit("if (" + contentVar + ".indexOf(\"?>\") >= 0) {");
            compiler.emitDynamicError("Invalid characters (?>) in processing instruction", "XQDY0026");
            compiler.emit("}");
            compiler.emit(contentVar + " = Whitespace.removeLeadingWhitespace(" + contentVar + ").toString();");
        }

        // generate the code to create the processing instruction

        String outVar = compiler.getOutputterVariableName();

        compiler.emitComment("create processing instruction");
        compiler.emit(outVar + ".processingInstruction(" +
                      nameVar + ", " + contentVar + ", 0, 0);");
    }



}
