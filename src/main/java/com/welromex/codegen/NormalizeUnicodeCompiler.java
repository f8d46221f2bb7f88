package com.welromex.codegen;

import net.sf.saxon.codenorm.Normalizer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.NormalizeUnicode;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

/**
 * Compile calls on the XPath normalize-unicode() function
 */

public class NormalizeUnicodeCompiler extends SingletonExpressionCompiler {

    /**
      * Compile code to evaluate the expression as a character sequence, and create the result variable to hold
      * the resulting value.
      *
      * @param compiler   provides access to utility methods
      * @param expression the expression to be compiled
      * @return the Java variable name that holds the compiled value of the expression
      */

     public String compileToCharSequence(CompilerService compiler, Expression expression) {
         NormalizeUnicode fn = (NormalizeUnicode)expression;
         Expression[] operands = fn.getArguments();
         int n = compiler.getUniqueNumber();
         String resultVar = "norm" + n;
         boolean conditional = false;
         // An empty argument yields a zero-length string, not an empty sequence.
         String argVar = compiler.compileToCharSequence(operands[0]);
         if (Cardinality.allowsZero(operands[0].getCardinality())) {
             conditional = true;
             compiler.declare(CharSequence.class, resultVar, null, false);
             compiler.emit("if (" + argVar + " == null) {");
             compiler.emit(resultVar + " = \"\";");
             compiler.emit("} else {");
         }

         String normalizerVar = "normalizer" + n;
         // With one argument the normalization form is NFC.
         if (operands.length == 1) {
             compiler.declare(Normalizer.class, normalizerVar,
                     "new net.sf.saxon.codenorm.Normalizer(\"NFC\")", true);
         } else if (Literal.isAtomic(operands[1]) && ((Literal)operands[1]).getValue() instanceof StringValue) {
             // A literal string form is escaped into the generated source, so it is not evaluated
             // at run time.
             compiler.declare(Normalizer.class, normalizerVar,
                     "new net.sf.saxon.codenorm.Normalizer(" +
                     CompilerService.javaEscape(((StringValue)((Literal)operands[1]).getValue()).getStringValue()) + ")", true);
         } else {
             // A computed form is evaluated at run time, and a new normalizer is built each time
             // this code runs.
             String formVar = compiler.compileToCharSequence(operands[1]);
             compiler.declare(Normalizer.class, normalizerVar,
                     "new net.sf.saxon.codenorm.Normalizer(" + formVar + ")", true);
         }
         // When the argument may be empty, the normalizer was declared inside the else branch. It
         // is then only built for non-null input.
         String valueExpression = normalizerVar + ".normalize(" + argVar + ")";
         if (conditional) {
             compiler.assign(resultVar, valueExpression);
             compiler.emit("}");
         } else {
             compiler.declare(CharSequence.class, resultVar, valueExpression, true);
         }
         return resultVar;
     }

	/**
     * Compile code to evaluate the expression as a singleton item.
     *
     * @param compiler   provides access to utility methods
     * @param expression the expression to be compiled
     * @return the Java variable name that holds the compiled value of the expression
     */

    public String compileToItem(CompilerService compiler, Expression expression) {
        String csVar = compileToCharSequence(compiler, expression);
        // The wrapping expression is returned as text, not as a declared variable.
        return "new StringValue(" + csVar + ")";
    }
}
