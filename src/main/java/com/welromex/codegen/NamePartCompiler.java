package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.NamePart;
import net.sf.saxon.om.DocumentPool;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.StringValue;

/**
 * Compile calls on the functions that extract name-related properties of a node, such as
 * fn:local-name, fn:namespace-uri, fn:generate-id and fn:document-uri
 */


public class NamePartCompiler extends SingletonExpressionCompiler {

    public NamePartCompiler() {}

    /**
     * Compile code to evaluate the expression as an item, and create the result variable to hold
     * the resulting item or sequence.
     *
     * @param compiler   provides access to utility methods
     * @param expression the expression to be compiled
     * @return the Java variable name that holds the compiled value of the expression
     */

    public String compileToItem(CompilerService compiler, Expression expression) {
        // The opcode picks which name property is compiled. An empty argument arrives at run time
        // as null.
        NamePart exp = (NamePart)expression;
        int operation = exp.getDetails().opcode;
        String invar = compiler.compileToItem(exp.getArguments()[0]);
        // One unique number is shared by every generated variable of this call, so names cannot
        // clash. For example, n = 7 gives m7, m7fsb, m7nc, pool7 and uri7.
        int n = compiler.getUniqueNumber();
        String outvar = "m" + n;

        switch (operation) {
            // An empty argument gives a zero-length string here, not an empty sequence.
            case NamePart.NAME:
                // display name of the node
                String jnameexp = "(" + invar + " == null ? \"\" : " + compiler.cast(invar, NodeInfo.class) + ".getDisplayName())";
                compiler.declare(StringValue.class, outvar, "StringValue.makeStringValue(" + jnameexp + ")", true);
                break;
            case NamePart.LOCAL_NAME:
                // local part of the node name
                String jlocalexp = "(" + invar + " == null ? \"\" : " + compiler.cast(invar, NodeInfo.class) + ".getLocalPart())";
                compiler.declare(StringValue.class, outvar, "StringValue.makeStringValue(" + jlocalexp + ")", true);
                break;
            case NamePart.NAMESPACE_URI:
                // namespace URI of the node name
                String jnsexp = "(" + invar + " == null ? \"\" : " + compiler.cast(invar, NodeInfo.class) + ".getURI())";
                // An empty argument gives a zero-length xs:anyURI value.
                compiler.declare(AnyURIValue.class, outvar, "new AnyURIValue(" + jnsexp + ")", true);
                break;
            case NamePart.GENERATE_ID:
                // generated identifier of the node
                String fsbVar = outvar + "fsb";
                compiler.declare(FastStringBuffer.class, fsbVar, "new FastStringBuffer(25)", true);
                compiler.emit("if (" + invar + " != null) " + compiler.cast(invar, NodeInfo.class) + ".generateId(" + fsbVar + ");");
                compiler.declare(StringValue.class, outvar, "new StringValue(" + fsbVar + ")", true);
                break;
            case NamePart.DOCUMENT_URI:
                // document URI: only defined for document nodes
                compiler.declare(StringValue.class, outvar, null, false);
                compiler.emit("if ( " + invar + " != null && " + compiler.cast(invar, NodeInfo.class) + ".getNodeKind() == Type.DOCUMENT) {");
                String poolVar = "pool" + n;
                String uriVar = "uri" + n;
                compiler.declare(DocumentPool.class, poolVar, compiler.getContextVariableName() +
                        ".getController().getDocumentPool()", true);
                // The URI registered in the document pool takes precedence. The node's system id
                // is read only when the pool has none.
                compiler.declare(String.class, uriVar, poolVar + ".getDocumentURI(" +
                        compiler.cast(invar, NodeInfo.class) + ")", false);
                compiler.emit("if (" + uriVar + " == null) {");
                compiler.assign(uriVar, compiler.cast(invar, NodeInfo.class) + ".getSystemId()");
                compiler.emit("}");
                // A missing or zero-length URI gives the empty sequence rather than an empty
                // anyURI.
                compiler.emit(outvar + " = " +
                    "(" + uriVar + "==null || " + uriVar + ".length()==0 ? null : new AnyURIValue(" + uriVar + "));");
                compiler.emit("} else {");
                compiler.assign(outvar, "null");
                compiler.emit("}");
                break;
            case NamePart.NODE_NAME:
                // node name as a QName value, or null for an unnamed node
                String ncvar = outvar + "nc";
                // -1 stands for an absent node. Any negative name code is treated as unnamed and
                // gives null.
                String jnnexp = "(" + invar + " == null ? -1 : " + compiler.cast(invar, NodeInfo.class) + ".getNameCode())";
                compiler.declare(int.class, ncvar, jnnexp, true);
                compiler.declare(QualifiedNameValue.class, outvar,
                    "(" + ncvar + " < 0 ? null : new QNameValue(namePool, " + ncvar + "))", true);
                break;
            default:
                // Any other opcode fails at compile time, not at run time.
                throw new UnsupportedOperationException("Unknown name operation");
        }
        return outvar;
    }
}
