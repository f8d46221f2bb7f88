/*
 * Generates Java source that builds an element whose name is computed, pushing start, content and
 * end events to the current outputter variable. compilePush first gets a variable holding the
 * element's name code from compileComputedName. When types are not preserved, it then emits code
 * that may wrap the outputter in an element validator under a new minor context. It then emits
 * startElement, the compiled content and endElement. compileComputedName resolves constant names
 * at compile time and emits runtime lookups otherwise, through computeNameAsString and
 * computeNameAsQName. A context variable pushed before the content must be popped after it, so the
 * push and the pop depend on the same condition.
 */
package com.welromex.codegen;

import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.ComputedElement;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.Validation;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

public class ComputedElementCompiler extends PushExpressionCompiler {

    public void compilePush(CompilerService compiler, Expression expr)  {

        ComputedElement exp = (ComputedElement)expr;
        // The unique number suffixes every generated variable name (pipe, c, nc, parts, uri), so
        // nested constructors emitted into one method get distinct names.
        int id = compiler.getUniqueNumber();
        compiler.emitComment("create element (computed)");

        Expression nameExp = exp.getNameExpression();
        Expression namespaceExp = exp.getNamespaceExpression();
        NamespaceResolver resolver = exp.getNamespaceResolver();
        String nameCodeVar = compileComputedName(nameExp, namespaceExp, compiler,
                id, resolver, "element");
        // Only PRESERVE yields xs:anyType; strict, lax, strip or any other mode annotates the new
        // element as xs:untyped.
        int validation = exp.getValidationMode();
        // the type annotation of the new element depends on the validation mode
        int typeCode = (validation == Validation.PRESERVE ? StandardNames.XS_ANY_TYPE : StandardNames.XS_UNTYPED);

        String outVar = compiler.getOutputterVariableName();
        String pipeVar = "pipe" + id;

        // The generated code asks the configuration for an element validator over the outputter;
        // if the configuration hands back the outputter itself, the generated if-block below is
        // skipped and events go straight through.
        if (!exp.isPreservingTypes()) {
            String schemaTypeVar;
            if (exp.getSchemaType() == null) {
                // With no schema type, the generated getElementValidator call receives the Java
                // literal null.
                schemaTypeVar = "null";
            } else {
                // The type's fingerprint is declared as a name code so that the generated code can
                // look the type up through config.getSchemaType at run time.
                String ncVar = compiler.declareNameCode(exp.getSchemaType().getFingerprint());
                schemaTypeVar = "config.getSchemaType(" + ncVar + ')';
            }
            compiler.emit("Receiver validator = config.getElementValidator("
                    + outVar + ", " + nameCodeVar + ", " + exp.getLocationId() + ", " + schemaTypeVar + ", " + validation+ ");");

            String c2Var = "c" + id;
            // A copy of the context variable is declared and pushed, so that the content compiled
            // below refers to this copy, which may be replaced by a minor context.
            compiler.declare(XPathContext.class, c2Var, compiler.getContextVariableName(), false);
            compiler.pushContextVariable(c2Var);
            compiler.emit("if (validator != " + outVar + ") {");
            // Only when a distinct validator comes back does the generated code switch to a new
            // minor context and a TreeReceiver over the validator. That receiver gets its own
            // pipeline configuration with XQuery as host language and becomes the context's
            // receiver, so content events pass through validation.
            compiler.assign(c2Var, c2Var + ".newMinorContext()");
            compiler.assign(outVar, "new TreeReceiver(validator)");
            compiler.emit("final PipelineConfiguration " + pipeVar + " = " + compiler.getContextVariableName() + ".getController().makePipelineConfiguration();");
            compiler.emit(pipeVar + ".setHostLanguage(Configuration.XQUERY);");
            compiler.emit(outVar + ".setPipelineConfiguration(" + pipeVar + ");");
            compiler.emit(c2Var + ".setReceiver(" + outVar + ");");
            compiler.emit("}");
            // The static base URI is written into the generated code as an escaped Java string
            // literal.
            if (exp.getBaseURI() != null) {
                // only do this substitution when the child node has no base URI of its own
                compiler.emit("if (" + outVar + ".getSystemId() == null) {");
                compiler.emit(outVar + ".setSystemId(" + CompilerService.javaEscape(exp.getBaseURI()) + ");");
                compiler.emit("}");
            }
        }

        // 0 keeps namespace inheritance; otherwise the DISINHERIT_NAMESPACES flag is passed, so
        // the children of this element do not inherit its namespaces.
        int properties = (exp.isInheritNamespaces() ? 0 : ReceiverOptions.DISINHERIT_NAMESPACES);

        // The annotation chosen above is declared as a name code variable, because the generated
        // startElement call takes it as an int code.
        String typeCodeVar = compiler.declareNameCode(typeCode);
        compiler.emit(outVar + ".startElement(" + nameCodeVar + ", " + typeCodeVar + ", " +
                exp.getLocationId() + ", " + properties + ");");
        // The content is compiled between the start and end events, so every event it emits
        // becomes a child of this element.
        compiler.compilePush(exp.getContentExpression());
        compiler.emit(outVar + ".endElement();");
        // This pop matches the push made under the same condition above and restores the outer
        // context variable for code emitted after this element.
        if (!exp.isPreservingTypes()) {
            compiler.popContextVariable();
        }
    }

    /**
     * Compile code to compute the name of a constructed element or attribute
     * @param nameExp the expression that computes the QName
     * @param namespaceExp the expression that computes the namespace
     * @param compiler the compiler service
     * @param id a unique identifier (to make variable names unique)
     * @param resolver the namespace resolver to use
     * @param nodeKind the kind of node ("attribute" or "element")
     * @return the name of a variable that will hold the name code
     */

    protected static String compileComputedName(
            Expression nameExp, Expression namespaceExp,
            CompilerService compiler, int id,
            NamespaceResolver resolver, String nodeKind) {
        String nameCodeVar;
        // Only a Literal has a compile-time value; for any other expression nameVal stays null, so
        // the first and the QNameValue branches apply only to constant names.
        Value nameVal = (nameExp instanceof Literal ? ((Literal)nameExp).getValue() : null);
        TypeHierarchy th = compiler.getTypeHierarchy();
        ItemType nameItemType = nameExp.getItemType(th);
        // A constant string with no namespace expression is resolved entirely at compile time. For
        // example, "x:item" splits into prefix x and local part item, x is looked up in the
        // resolver, and the name pool allocates the code. Bad names throw IllegalArgumentException
        // during compilation instead of emitting a dynamic error.
        if (nameVal instanceof StringValue && namespaceExp == null) {
            String rawName = ((StringValue)nameVal).getStringValue();
            String[] parts;
            try {
                parts = compiler.getConfiguration().getNameChecker().
                        getQNameParts(rawName);
            } catch (QNameException err) {
                throw new IllegalArgumentException("Invalid QName for constructed " +
                        nodeKind + ": " + err);
            }
            String uri = resolver.getURIForPrefix(parts[0], true);
            if (uri == null) {
                throw new IllegalArgumentException("Undeclared prefix in name of constructed " +
                        nodeKind + ": " + parts[0]);
            }
            int nameCode = compiler.getNamePool().allocate(parts[0], uri, parts[1]);
            nameCodeVar = compiler.declareNameCode(nameCode);
        } else if (th.isSubType(nameItemType, BuiltInAtomicType.STRING) ||
                nameItemType == BuiltInAtomicType.UNTYPED_ATOMIC) {
            // we know it's a string or an untypedAtomic value
            String nameItemVar = compiler.compileToItem(nameExp);
            nameCodeVar = computeNameAsString(id, compiler, "nc" + id, true, nameItemVar, resolver, nodeKind);
        } else if (nameVal instanceof QNameValue) {
            // A constant QName already carries its URI, so no prefix lookup is done and the code
            // is allocated at compile time.
            QNameValue q = (QNameValue)nameVal;
            String prefix = q.getPrefix();
            String uri = q.getNamespaceURI();
            String local = q.getLocalName();
            // An unprefixed QName in a namespace is given the prefix ns0 only when naming an
            // attribute; element names, and names in no namespace, keep the empty prefix.
            if ("attribute".equals(nodeKind) && prefix.length() == 0 && uri.length() != 0) {
                prefix = "ns0";
            }
            // For an element, an unprefixed QName in a namespace keeps the empty prefix here,
            // which makes it the default namespace of the element.
            int nameCode = compiler.getNamePool().allocate(prefix, uri, local);
            nameCodeVar = compiler.declareNameCode(nameCode);
        } else if (th.isSubType(nameItemType, BuiltInAtomicType.QNAME)) {
            // we know it's a QName
            String nameItemVar = compiler.compileToItem(nameExp);
            nameCodeVar = computeNameAsQName(compiler, "nc" + id, true, nameItemVar);
        } else {
            String nameItemVar = compiler.compileToItem(nameExp);
            // When the static type gives no answer, nc<id> is declared once with -1 and assigned
            // inside a runtime type test. Both helpers are called with declare=false so they
            // assign this variable instead of redeclaring it inside the branches; any other item
            // type raises XPTY0004.
            compiler.emit("int nc" + id + " = -1;");
            compiler.emit("if (" + nameItemVar + " instanceof StringValue) {");
            nameCodeVar = computeNameAsString(id, compiler, "nc" + id, false, nameItemVar, resolver, nodeKind);
            compiler.emit("} else if (" + nameItemVar + " instanceof QNameValue) {");
            nameCodeVar = computeNameAsQName(compiler, "nc" + id, false, nameItemVar);
            compiler.emit("} else {");
            compiler.emitDynamicError("Name of " + nodeKind + " must be either a string or a QName",
                    "XPTY0004");
            compiler.emit("}");
        }
        return nameCodeVar;
    }

    /**
     * Emits one statement that allocates the name code in the runtime name pool from the prefix,
     * namespace URI and local name of the item cast to QNameValue. declare decides whether the
     * statement also declares the int variable; the variable name passed in is returned unchanged.
     */
    protected static String computeNameAsQName(CompilerService compiler, String nameCodeVar, boolean declare, String nameItemVar) {
        compiler.emit((declare ? "int " : "") + nameCodeVar + " = " + compiler.getContextVariableName() + ".getNamePool().allocate(" +
                compiler.cast(nameItemVar, QNameValue.class) +".getPrefix(), " +
                compiler.cast(nameItemVar, QNameValue.class) +".getNamespaceURI(), " +
                compiler.cast(nameItemVar, QNameValue.class) +".getLocalName());");
        return nameCodeVar;
    }

    /**
     * Emits runtime code that splits the item's string value into prefix and local part, resolves
     * the prefix through a namespace context compiled from the resolver, and allocates the name
     * code. A lexically invalid name or an undeclared prefix raises XQDY0074 in the generated
     * code.
     */
    protected static String computeNameAsString(
            int id,
            CompilerService compiler,
            String nameCodeVar,
            boolean declare,
            String nameItemVar, NamespaceResolver resolver,
            String nodeKind) {
        String partsVar = "parts" + id;
        // The parts array is declared before the try block so it stays in scope for the lookup and
        // allocation emitted after the catch.
        compiler.declare(String[].class, partsVar, null, false);
        compiler.emit("try {");
        compiler.emit(partsVar + " = config.getNameChecker().getQNameParts("
                + nameItemVar + ".getStringValueCS());");
        compiler.emit("} catch (QNameException err) {");
        compiler.emitDynamicError("Invalid QName in " + nodeKind + " constructor", "XQDY0074");
        // Assigning null on the catch path gives the variable a value on every path through the
        // try, which Java requires before the later read.
        compiler.emit(partsVar + " = null;");
        compiler.emit("}");
        String nsContextVar = compiler.compileNamespaceContext(resolver);
        String uriVar = "uri" + id;
        compiler.declare(String.class, uriVar, nsContextVar + ".getURIForPrefix(" +
                partsVar + "[0], true)", true);
        compiler.emit("if (" + uriVar + " == null ) {");
        compiler.emitDynamicError("Undeclared prefix in " + nodeKind + " constructor", "XQDY0074");
        compiler.emit("}");
        compiler.emit((declare ? "int " : "") + nameCodeVar + " = " + compiler.getContextVariableName() + ".getNamePool().allocate(" +
                partsVar + "[0], " + uriVar + ", " + partsVar + "[1]);");
        return nameCodeVar;
    }

    /**
     * Returns the element constructor's own base URI as its static base URI.
     */
    public String getStaticBaseURI(Expression exp) {
        return ((ComputedElement)exp).getBaseURI();
    }
}
