/*
 * Generates Java code for the XPath id() function by declaring an iterator variable over the
 * matching elements and returning that variable's name. compileToIterator first obtains the
 * document root through compileRootArgument. It then calls Id.getIdMultiple when the argument may
 * hold several items, or Id.getIdSingle on the argument's string value otherwise.
 * compileRootArgument is public and static, and it accepts any SystemFunction rather than only Id.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Id;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

public class IdCompiler extends SequenceExpressionCompiler {
	
	public String compileToIterator(CompilerService compiler, Expression expr) {
		Id exp = (Id)expr;
		int n = compiler.getUniqueNumber();
		String resultVar = "id" + n;
		String rootVar = compileRootArgument(n, exp, compiler);
		Expression actualValue = exp.getArguments()[0];
        String jexp;
		// A possibly multi-item argument is passed to the runtime as an iterator, while a single
		// item is compiled to an item variable and read through its string value.
		if (Cardinality.allowsMany(actualValue.getCardinality())) {
			String masterVar = compiler.compileToIterator(actualValue);
			compiler.declare(SequenceIterator.class, 
					resultVar,
					"Id.getIdMultiple(" + rootVar + ", " + masterVar + ")", 
					true);
		} else {
			String idrefsVar = compiler.compileToItem(actualValue);
			jexp = "Id.getIdSingle(" + rootVar + ", " + idrefsVar + ".getStringValue())";
			// For an empty argument, the null item yields an empty iterator, so getStringValue is
			// never called on null.
			if (Cardinality.allowsZero(actualValue.getCardinality())) {
				jexp = "(" + idrefsVar + " == null ? EmptyIterator.getInstance() : " + jexp + ")";
			}
			compiler.declare(SequenceIterator.class, 
					resultVar,
					jexp, 
					true);
		}
		
		return resultVar;
	}
	
    /**
     * Declares the root variable "root" + n, taken from the second argument when there are two and
     * from the context node otherwise. It emits a runtime FODC0001 error when that root is null.
     */
    public static String compileRootArgument(int n, SystemFunction exp, CompilerService compiler) {
		String rootVar = "root" + n;
		String rootJExp;
		// No runtime check is needed when the argument is statically known to be a document node
        boolean checkRootless = true;
        if (exp.getNumberOfArguments() == 2) {
            Expression arg1 = exp.getArguments()[1];
            rootJExp  = compiler.compileToItem(arg1);
            TypeHierarchy th = compiler.getTypeHierarchy();
            if (th.isSubType(arg1.getItemType(th), NodeKindTest.DOCUMENT)) {
                rootJExp = compiler.cast(rootJExp, DocumentInfo.class);
                checkRootless = false;
            } else {
                // getDocumentRoot gives null when the tree's root is not a document node, and the
                // null check below catches that case.
                rootJExp = compiler.cast(rootJExp, NodeInfo.class) + ".getDocumentRoot()";
            }
		} else {
   			rootJExp = "getContextNode(" + compiler.getContextItemVariableName() + ").getDocumentRoot()";
		}
		compiler.declare(DocumentInfo.class, rootVar, rootJExp, true);
		if (checkRootless) {
			compiler.emit("if (" + rootVar + " == null) {");
			// The message names the second argument or the context item, depending on which one
			// supplied the root.
			compiler.emitDynamicError("The " + (exp.getNumberOfArguments()==2?"second argument":"context item") + 
                    " for " + exp.getDisplayName() + "() must be a node in a tree whose root is a document node", "FODC0001");
			compiler.emit("}");
		}
        return rootVar;
	}

}
