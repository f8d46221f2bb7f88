package com.welromex.codegen;

/**
 * Describes a variable declared in generated Java code.
 */
public class JavaVariable {

    public boolean isStatic;
    public boolean isFinal;
    public String declaredType;
    public Class declaredClass;
    public String name;
    public CharSequence body;
    public String messageIfNull;
    public String errorCodeIfNull;


}
