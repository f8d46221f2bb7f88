/*
 * Emits a Java constructor expression that rebuilds a constant hexBinary value from its string
 * form and its compiled type label.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.HexBinaryValue;

public class HexBinaryValueCompiler extends ValueCompiler {
	
	public String toJavaExpression(AtomicValue value, CompilerService compiler) {
		HexBinaryValue hexValue = (HexBinaryValue)value;
		AtomicType type = hexValue.getTypeLabel();
		return "new HexBinaryValue" +
				"(\"" + value.getStringValue() + 
				"\", " + compiler.compileItemType(type) +
				")";
	}

}
