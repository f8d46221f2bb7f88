/*
 * Generates push-mode Java code for a copy-of expression, which writes a copy of each item
 * produced by the select expression to the outputter. The static item type of the select
 * expression chooses the strategy. If that type is atomic or one of seven node kinds, a single
 * copy routine is emitted with no runtime test. Otherwise a runtime switch on node kind is
 * emitted, guarded by an instanceof test when the item might be either a node or an atomic value.
 * compileAsLoop drives the iteration and calls the LoopAction with the name of the variable
 * holding the current item. Each private helper emits the outputter call for one kind, and some
 * wrap that call in a try/catch that rethrows with an XSLT- or XQuery-specific error code.
 */
package com.welromex.codegen;

import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.instruct.CopyOf;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.Validation;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

/**
* This class handles compilation of a CopyOf expression.
*/

public class CopyOfCompiler extends PushExpressionCompiler {

    /**
     * Generate a push-mode implementation to write output to the current result destination
     * as defined by the bundle.
     */

    public void compilePush(CompilerService compiler, Expression expr) {
        // The caller must pass a CopyOf; any other expression fails this cast.
        final CopyOf exp = (CopyOf)expr;

        // validation by type (saxon:validate-type)
        if (exp.getValidationMode() == Validation.BY_TYPE) {
            // Rejected at compile time, before any code has been emitted.
            throw new UnsupportedOperationException("Cannot compile a query using saxon:validate-type");
        }
        final Expression select = exp.getSelectExpression();
        final TypeHierarchy th = compiler.getTypeHierarchy();

        final ItemType itemType = select.getItemType(th);
        // When the static type is item(), it is neither atomic nor a node, so either becomes true
        // and both runtime branches are generated.
        final boolean isAtomic = th.isSubType(itemType, BuiltInAtomicType.ANY_ATOMIC);
        final boolean isNode = th.isSubType(itemType, Type.NODE_TYPE);
        final boolean either = !isNode && !isAtomic;
        // xs:anyAtomicType is used as the marker kind for atomic items and matches the atomic case in the
        // switch below; nodes use their primitive node kind.
        final int kind = (isNode ? itemType.getPrimitiveType() : StandardNames.XS_ANY_ATOMIC_TYPE);
        // Only the runtime switch reads this flag; the single-kind path copies without checking
        // it.
        final boolean mustBeDocumentOrElement = exp.isDocumentOrElementRequired();
        // A kind outside these seven, such as the kind of a general node test, falls through to
        // the runtime switch.
        final boolean singleKind = isAtomic || (kind == Type.DOCUMENT ||
                                          kind == Type.ELEMENT ||
                                          kind == Type.ATTRIBUTE ||
                                          kind == Type.TEXT ||
                                          kind == Type.COMMENT ||
                                          kind == Type.PROCESSING_INSTRUCTION ||
                                          kind == Type.NAMESPACE);
        // Every value the anonymous LoopAction reads is held in a final local so that it can be
        // captured.
        final boolean copyNamespaces = exp.isCopyNamespaces();

        LoopAction action = new LoopAction() {
            public void compileAction(CompilerService compiler, String itemVar) {
                if (singleKind) {
                    // The node kind is fixed while the code is being generated, so no runtime kind
                    // test is emitted; for example, element() goes straight to compileElementCopy.
                    switch (kind) {
                        case Type.DOCUMENT:
                            compileDocumentCopy(compiler, itemVar, copyNamespaces);
                            break;
                        case Type.ELEMENT:
                            compileElementCopy(compiler, itemVar, copyNamespaces);
                            break;
                        case Type.ATTRIBUTE:
                            compileAttributeCopy(compiler, itemVar);
                            break;
                        case Type.TEXT:
                            compileTextCopy(compiler, itemVar);
                            break;
                        case Type.COMMENT:
                            compileCommentCopy(compiler, itemVar);
                            break;
                        case Type.PROCESSING_INSTRUCTION:
                            compileProcessingInstructionCopy(compiler, itemVar);
                            break;
                        case Type.NAMESPACE:
                            compileNamespaceCopy(compiler, itemVar);
                            break;
                        case StandardNames.XS_ANY_ATOMIC_TYPE:
                            compileAtomicCopy(compiler, itemVar);
                            break;
                    }
                } else {
                    if (either) {
                        // The guard sends nodes into the switch and sends everything else to the
                        // else branch opened further down.
                        compiler.emit("if (" + itemVar + " instanceof NodeInfo) {");
                    }
                    if (either || isNode) {
                        // Each case body is wrapped in its own braces so that variables declared
                        // by different copy helpers cannot clash.
                        compiler.emit("switch (((NodeInfo)" + itemVar + ").getNodeKind()) {");
                        compiler.emit("case Type.DOCUMENT: {");
                        compileDocumentCopy(compiler, itemVar, copyNamespaces);
                        compiler.emit("break;");
                        compiler.emit("}");
                        compiler.emit("case Type.ELEMENT: {");
                        compileElementCopy(compiler, itemVar, copyNamespaces);
                        compiler.emit("break;");
                        compiler.emit("}");
                        compiler.emit("case Type.ATTRIBUTE: {");
                        // When the copy feeds a validate expression, only document and element
                        // nodes are allowed; this kind and the ones after it raise XQTY0030 at
                        // runtime instead of being copied.
                        if (mustBeDocumentOrElement) {
                            compiler.emitDynamicError("validate{} expression cannot be applied to an attribute node", "XQTY0030");
                        } else {
                            compileAttributeCopy(compiler, itemVar);
                        }
                        compiler.emit("break;");
                        compiler.emit("}");
                        compiler.emit("case Type.TEXT: {");
                        if (mustBeDocumentOrElement) {
                            compiler.emitDynamicError("validate{} expression cannot be applied to a text node", "XQTY0030");
                        } else {
                            compileTextCopy(compiler, itemVar);
                        }
                        compiler.emit("break;");
                        compiler.emit("}");
                        compiler.emit("case Type.COMMENT: {");
                        if (mustBeDocumentOrElement) {
                            compiler.emitDynamicError("validate{} expression cannot be applied to a comment node", "XQTY0030");
                        } else {
                            compileCommentCopy(compiler, itemVar);
                        }
                        compiler.emit("break;");
                        compiler.emit("}");
                        compiler.emit("case Type.PROCESSING_INSTRUCTION: {");
                        if (mustBeDocumentOrElement) {
                            compiler.emitDynamicError("validate{} expression cannot be applied to a processing instruction node", "XQTY0030");
                        } else {
                            compileProcessingInstructionCopy(compiler, itemVar);
                        }
                        compiler.emit("break;");
                        compiler.emit("}");
                        compiler.emit("case Type.NAMESPACE: {");
                        if (mustBeDocumentOrElement) {
                            compiler.emitDynamicError("validate{} expression cannot be applied to a namespace node", "XQTY0030");
                        } else {
                            compileNamespaceCopy(compiler, itemVar);
                        }
                        compiler.emit("break;");
                        compiler.emit("}");
                        // This brace closes the switch statement; the brace before it closes the
                        // namespace case.
                        compiler.emit("}");
                    }

                    if (either) {
                        // Non-node items reach this branch and are copied as atomic values.
                        compiler.emit("} else {");
                    }

                    // An atomic-only static type never gets here, because it takes the single-kind
                    // path.
                    if (either || isAtomic) {
                        compileAtomicCopy(compiler, itemVar);
                    }
                    if (either) {
                        compiler.emit("}");
                    }
                }
            }
        };

        // The select expression is compiled into a loop, with the action's code as the loop body.
        compiler.compileAsLoop(select, action);
    }

     private void compileDocumentCopy(CompilerService compiler, String itemVar, boolean copyNamespaces) {
         // The namespace flag comes from the copy-namespaces setting; with it off, only the
         // namespaces that the element itself needs are expected to survive the copy.
         String ns = (copyNamespaces ? "NodeInfo.ALL_NAMESPACES" : "NodeInfo.NO_NAMESPACES");
         compiler.emit("try {");
         compiler.emit(compiler.cast(itemVar, NodeInfo.class) +
                             ".copy(" + compiler.getOutputterVariableName() + ", " + ns + ", true, 0" +
                             ");");
         compiler.emit("} catch (CopyNamespaceSensitiveException e) {");
         // The error code is fixed at generation time from the host language: XTTE0950 for XSLT
         // and XQTY0086 for XQuery. The same exception object is then rethrown.
         compiler.emit("e.setErrorCode(\"" + (compiler.isXSLT() ? "XTTE0950" : "XQTY0086") + "\");");
         compiler.emit("throw e;");
         compiler.emit("}");
     }

     private void compileElementCopy(CompilerService compiler, String itemVar, boolean copyNamespaces) {
         String ns = (copyNamespaces ? "NodeInfo.ALL_NAMESPACES" : "NodeInfo.NO_NAMESPACES");
         compiler.emit("try {");
         compiler.emit(compiler.cast(itemVar, NodeInfo.class) +
                             ".copy(" + compiler.getOutputterVariableName() + ", " + ns + ", true, 0" +
                             ");");
         compiler.emit("} catch (CopyNamespaceSensitiveException e) {");
         compiler.emit("e.setErrorCode(\"" + (compiler.isXSLT() ? "XTTE0950" : "XQTY0086") + "\");");
         compiler.emit("throw e;");
         compiler.emit("}");
     }

     private void compileAttributeCopy(CompilerService compiler, String itemVar) {
         compiler.emit("try {");
         // Duplicate attributes are rejected in XQuery but not in XSLT.
         int options = (compiler.isXSLT() ? 0 : ReceiverOptions.REJECT_DUPLICATES);
         // The attribute is written with its name code, the xs:untypedAtomic annotation and its
         // string value, so any type annotation is dropped.
         compiler.emit(compiler.getOutputterVariableName() + ".attribute(" +
                             compiler.cast(itemVar, NodeInfo.class) +
                             ".getNameCode(), " +
                             "StandardNames.XS_UNTYPED_ATOMIC, " +
                             compiler.cast(itemVar, NodeInfo.class) +
                             ".getStringValueCS(), " +
                             "0, " + options +
                             ");");
         // Raised when there is no open start tag to attach the attribute to. It is rethrown as an
         // XPathException that carries the same local error code.
         compiler.emit("} catch (NoOpenStartTagException err) {");
         compiler.emit("XPathException e = new XPathException(err.getMessage());");
         compiler.emit("e.setErrorCode(err.getErrorCodeLocalPart());");
         compiler.emit("throw e;");
         compiler.emit("}");
     }

     private void compileTextCopy(CompilerService compiler, String itemVar) {
         // A text node is written as a characters event carrying its string value.
         compiler.emit(compiler.getOutputterVariableName() + ".characters(" +
                             compiler.cast(itemVar, NodeInfo.class) +
                             ".getStringValueCS(), " +
                             "0, 0);");
     }

     private void compileCommentCopy(CompilerService compiler, String itemVar) {
         // The comment text is the node's string value.
         compiler.emit(compiler.getOutputterVariableName() + ".comment(" +
                             compiler.cast(itemVar, NodeInfo.class) +
                             ".getStringValueCS(), " +
                             "0, 0);");
     }

     private void compileProcessingInstructionCopy(CompilerService compiler, String itemVar) {
         // The display name of the node supplies the processing-instruction target, and its string
         // value supplies the data.
         compiler.emit(compiler.getOutputterVariableName() + ".processingInstruction(" +
                             compiler.cast(itemVar, NodeInfo.class) +
                             ".getDisplayName(), " +
                             compiler.cast(itemVar, NodeInfo.class) +
                             ".getStringValueCS(), " +
                             "0, 0);");
     }

     private void compileNamespaceCopy(CompilerService compiler, String itemVar) {
         compiler.emit("try {");
         // The namespace node is copied with NO_NAMESPACES and false as arguments. A failure
         // caused by a missing start tag is converted exactly as in the attribute copy.
         compiler.emit(compiler.cast(itemVar, NodeInfo.class) +
                             ".copy( " +
                             compiler.getOutputterVariableName() + ", " +
                             "NodeInfo.NO_NAMESPACES, " +
                             "false, " +
                             "0);");
         compiler.emit("} catch (NoOpenStartTagException err) {");
         compiler.emit("XPathException e = new XPathException(err.getMessage());");
         compiler.emit("e.setErrorCode(err.getErrorCodeLocalPart());");
         compiler.emit("throw e;");
         compiler.emit("}");
     }

     private void compileAtomicCopy(CompilerService compiler, String itemVar) {
         // An atomic value is appended unchanged, with 0 for both option arguments.
         compiler.emit(compiler.getOutputterVariableName() +
                             ".append(" + itemVar + ", " +
                             "0, 0);");
     }

}
