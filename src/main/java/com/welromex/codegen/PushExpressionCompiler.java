package com.welromex.codegen;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

/**
 * Base class for compilers of expressions that are evaluated in push mode
 */
public abstract class PushExpressionCompiler extends ExpressionCompiler {

    /** Generate Java code to evaluate the expression in item form, that is, as an object
     * of a type that extends net.sf.saxon.om.Item.
     * @param compiler The CompilerService class which provides helper routines to the Compiler
     * @param exp The expression whose value is required
     * @return the name of a Java variable containing the result of the expression.
     */
    public String compileToItem(CompilerService compiler, Expression exp) {
        // Pushes the expression into a temporary outputter and keeps only its first item.
        int n = compiler.getUniqueNumber();
        String vbl = "e" + n;
        String baseURI = getStaticBaseURI(exp);
        String outVar = prepareToPush(n, compiler, exp, baseURI);
        compilePush(compiler, exp);
        compiler.declare(Item.class, vbl, outVar +
                ".getFirstItem()", true);
        // The item is read before the outputter is closed and reset.
        compiler.emit(outVar + ".close();");
        compiler.emit(outVar + ".reset();");
        // Now pop the output state
        compiler.popContextVariable();
        compiler.popOutputterVariable();
        return vbl;
    }

    /** Generate Java code to evaluate the expression in iterator form, that is, as a
     * SequenceIterator
     * @param compiler The CompilerService class which provides helper routines to the Compiler
     * @param exp The expression whose value is required
     * @return the name of a Java variable containing the result of the expression.
     */
    public String compileToIterator(CompilerService compiler, Expression exp) {
        int n = compiler.getUniqueNumber();
        String vbl = "s" + n;
        String baseURI = getStaticBaseURI(exp);

        String outVar = prepareToPush(n, compiler, exp, baseURI);
        compilePush(compiler, exp);
        // Unlike compileToItem, the outputter is closed but not reset before iterate() is taken
        // from it.
        compiler.emit(outVar + ".close();");
        compiler.declare(SequenceIterator.class, vbl, outVar +
                ".iterate()", true);
        // Now pop the output state
        compiler.popContextVariable();
        compiler.popOutputterVariable();
        return vbl;
    }

    /**
     * Emits a new minor context and a temporary SequenceOutputter, makes both current, and returns
     * the outputter's name. Callers must pop both afterwards.
     */
    public static String prepareToPush(int n, CompilerService compiler, Expression exp, String baseURI) {
        // Set up a temporary output destination, with a new XPath context.

        String ctxVar = "ctx" + n;
        String outVar = "out" + n;
        String pipeVar = "pipe" + n;
        // The current context name is read before the push. After it, getContextVariableName
        // returns ctxVar, so the outputter and the pipeline come from the new context.
        compiler.declare(XPathContext.class, ctxVar, compiler.getContextVariableName()+".newMinorContext()", true);
        // Switch to the new context before evaluating any variables
        compiler.pushContextVariable(ctxVar);

        compiler.declare(SequenceOutputter.class, outVar,
                compiler.getContextVariableName() + ".getController().allocateSequenceOutputter(20)", true);

        if (baseURI != null) {
            compiler.emit(outVar + ".setSystemId(" +
                    CompilerService.javaEscape(baseURI) + ");");
        }
        compiler.pushOutputterVariable(outVar);

        compiler.declare(PipelineConfiguration.class, pipeVar,
                compiler.getContextVariableName() + ".getController().makePipelineConfiguration()", true);
        compiler.emit(pipeVar + ".setHostLanguage(Configuration.XQUERY);");
        compiler.emit(outVar + ".setPipelineConfiguration(" + pipeVar +
                ");");

        // Sending pushed output to outVar keeps it out of the caller's destination.
        compiler.emit(ctxVar + ".setTemporaryReceiver(" + outVar + ");");
        return outVar;
    }

    /** Generate Java code to evaluate the expression in "effective boolean value" form
     * that is, to return true or false depending on the effective boolean value of the result
     * @param compiler The CompilerService class which provides helper routines to the Compiler
     * @param expr The expression to be evaluated
     * @param result a ReturnAction object which specifies how the result is to be returned
     * @return the name of the variable in which the result is set
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        // The whole expression is pushed into the temporary outputter before its effective boolean
        // value is taken.
        String iter = compileToIterator(compiler, expr);
        compiler.emit(result.output(compiler, "ExpressionTool.effectiveBooleanValue("+iter+")"));
        return result.getVariableName();
    }

    public String compileToCharSequence(CompilerService compiler, Expression exp) {
        throw new UnsupportedOperationException("PushExpressionCompiler.compileToString not implemented");
    }

    /**
     * Returns null here, so no system ID is set on the temporary outputter unless a subclass
     * overrides this.
     */
    public String getStaticBaseURI(Expression exp) {
        return null;
    }



}
