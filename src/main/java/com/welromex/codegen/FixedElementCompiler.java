/*
 * Generates push code for an element with a fixed name. When types are not preserved, it first
 * declares a receiver obtained from config.getElementValidator, wraps it in a TreeReceiver if it
 * differs from the current outputter, and makes it the outputter for the element's content. It
 * then emits startElement and each active namespace, and compiles the content expression, which
 * writes to whichever outputter is current. After endElement, it restores the previous outputter.
 */
package com.welromex.codegen;

import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.instruct.FixedElement;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.Validation;
import net.sf.saxon.type.SchemaType;

/**
 * ExpressionCompiler for generating code for a FixedElement expression,
 * which in the interpreter is handled by class FixedElement
 */

public class FixedElementCompiler extends PushExpressionCompiler {

    public void compilePush(CompilerService compiler, Expression expr) {
        FixedElement exp = (FixedElement)expr;
        int n = compiler.getUniqueNumber();
        int fingerprint = exp.getNameCode(null);
        int validation = exp.getValidationMode();
        int typeCode = (validation == Validation.PRESERVE ? StandardNames.XS_ANY_TYPE : StandardNames.XS_UNTYPED);
        String outVar = compiler.getOutputterVariableName();
        String out2Var = "out" + n;

        compiler.emitComment("create element " + compiler.getNamePool().getDisplayName(fingerprint));

        boolean needToPopOutputter = false;
        
        // The validator path is taken only when types are not being preserved; when they are, the
        // element is written straight to the current outputter.
        if (!exp.isPreservingTypes()) {

            // Replace the outputter on the stack

            String typeVar = "type" + n;
            // When no schema type is set, typeVar is never declared, and the validator call
            // receives the literal null in its place.
            SchemaType type = exp.getSchemaType();
            if (type != null) {
                String typeCodeVar = compiler.declareNameCode(type.getFingerprint());
                compiler.declare(SchemaType.class, typeVar,
                            "config.getSchemaType(" + typeCodeVar + ");", true);
            }
            // This variable is not declared final because it may be replaced by a TreeReceiver
            // just below.
            compiler.declare(SequenceReceiver.class, out2Var,
                    "config.getElementValidator(" + outVar + ", " + fingerprint + ", " + exp.getLocationId() + ", " +
                    (type==null?"null":typeVar) + ", " + validation + ")", false);
            // Pushing makes out2Var the outputter variable name returned to the content compiled
            // below, and the pop after endElement restores the previous one.
            compiler.pushOutputterVariable(out2Var);
            needToPopOutputter = true;

            // if a validator was inserted, wrap it in a TreeReceiver:

            compiler.emit("if (" + out2Var + " != " + outVar + ") {");
            compiler.emit(out2Var + " = new TreeReceiver(" + out2Var + ");");
            compiler.emit(out2Var + ".setPipelineConfiguration(" + outVar + ".getPipelineConfiguration());");
            compiler.emit("}");

            // set the base URI:

            compiler.emit("if (" + out2Var + ".getSystemId() == null) {");
            compiler.emit(out2Var + ".setSystemId(" + CompilerService.javaEscape(exp.getBaseURI()) + ");");
            compiler.emit("}");

        } else {
            out2Var = outVar;
        }

        // Namespace inheritance is the default; DISINHERIT_NAMESPACES is passed only when the
        // instruction turns it off.
        final int properties = (exp.isInheritNamespaces() ? 0 : ReceiverOptions.DISINHERIT_NAMESPACES);
        final String jname = compiler.declareNameCode(fingerprint);
        String jtype = compiler.declareNameCode(typeCode);
        compiler.emit(out2Var + ".startElement(" + jname + ", " + jtype + ", " +
                    exp.getLocationId() + ", " + properties + ");");

        // output the namespace nodes:

        int[] namespaceCodes = exp.getActiveNamespaces();
        // Namespaces are emitted after startElement and before the content, so they attach to this
        // element; a null array emits none.
        if (namespaceCodes != null) {
            for (int i=0; i<namespaceCodes.length; i++) {
                final String jnsname = compiler.declareNamespaceCode(namespaceCodes[i]);
                compiler.emit(out2Var + ".namespace(" + jnsname + ", 0);");
            }
        }
        compiler.compilePush(exp.getContentExpression());

        compiler.emit(out2Var + ".endElement();");

        if (needToPopOutputter) {
            compiler.popOutputterVariable();
        }
    }

    /**
     * Returns the base URI stored on the FixedElement instruction.
     */
    public String getStaticBaseURI(Expression exp) {
        return ((FixedElement)exp).getBaseURI();
    }

}
