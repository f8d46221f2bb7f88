package com.welromex.codegen;

import com.welromex.extra.PathFinder;
import com.welromex.schema.UserAtomicType;

import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Assignation;
import net.sf.saxon.expr.CodeGeneratorService;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.instruct.GlobalParam;
import net.sf.saxon.instruct.GlobalVariable;
import net.sf.saxon.instruct.Instruction;
import net.sf.saxon.instruct.UserFunction;
import net.sf.saxon.instruct.UserFunctionParameter;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.pattern.AnyChildNodePattern;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.CombinedNodeTest;
import net.sf.saxon.pattern.ContentTypeTest;
import net.sf.saxon.pattern.DocumentNodeTest;
import net.sf.saxon.pattern.EmptySequenceTest;
import net.sf.saxon.pattern.LocalNameTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NamespaceTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.PatternFinder;
import net.sf.saxon.pattern.SubstitutionGroupTest;
import net.sf.saxon.query.XQueryFunction;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.AtomicSortComparer;
import net.sf.saxon.sort.CalendarValueComparer;
import net.sf.saxon.sort.CodepointCollatingComparer;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.CollatingAtomicComparer;
import net.sf.saxon.sort.ComparableAtomicValueComparer;
import net.sf.saxon.sort.DecimalSortComparer;
import net.sf.saxon.sort.DescendingComparer;
import net.sf.saxon.sort.DoubleSortComparer;
import net.sf.saxon.sort.EmptyGreatestComparer;
import net.sf.saxon.sort.EqualityComparer;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.sort.NumericComparer;
import net.sf.saxon.sort.StringCollator;
import net.sf.saxon.sort.TextComparer;
import net.sf.saxon.trans.KeyDefinition;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

/**
  * The CompilerService is responsible for managing state information used for the duration of the
  * compilation
  */

public class CompilerService implements CodeGeneratorService {

    public static final int RETURN = 1;

    private Configuration config;
    private Executable executable;
    private String baseURI = null;
    private boolean servletMode = false;
    private String superClassName = null;

    // variables used in compiling classes, functions, and sequence constructors
    private List instanceLevelDeclarations = new ArrayList(20);         // a list of JavaVariable objects
    /**
     * Keyed by initialiser text; lets identical static final constants of the same class share one
     * field.
     */
    private HashMap pooledConstants = new HashMap(20);
    /**
     * Every name code added here gets an int field that epilogue declares and assigns. The field
     * names come from allocateJavaName, so both places produce the same name for a code.
     */
    private IntHashSet namecodes = new IntHashSet(100);
    private IntHashSet namespaceCodes = new IntHashSet(100);
    private List namespaceContexts = new ArrayList(20);     // a list of Lists: each List consists of the namespace
                                                            // codes for the namespaces that make up one namespace context

    // map from collation URI to corresponding Java variable name
    private HashMap collations = new HashMap(20);
    
    // the set of key names used in this query or stylesheet
    private Set keyDefinitions = new HashSet();

    // the set of types declared in the query or stylesheet
    private IntHashSet declaredTypes = new IntHashSet(20);

    // Information about global variables and parameters. One entry in one of these maps
    // is created for each global variable or parameter.

    private HashMap globalVariables = new HashMap(100);
    /**
     * Keyed by Java variable name and cleared by startMethod. Holds the declared class of each
     * local so cast() can omit casts; globalVariables is the fallback for fields, which persist
     * across methods.
     */
    private HashMap methodVariables = new HashMap(100);

    // a mapping from the Clark name of each global parameter to the GlobalVariable
    // object representing the variable
    private HashMap externalVariables = new HashMap(20);

    // xpathLocalVariableNames records the mapping from the slot number for local (stack-frame-based)
    // variables to the Java variable names used to represent them.
    private String[] xpathLocalVariableNames = new String[20];
    /**
     * Counted only in servlet mode, where it becomes the result of the generated
     * getNumberOfGlobalVariables().
     */
    private int numberOfGlobalVariables = 0;

    // a stack holding variable names currently used to represent the current context of evaluation.
    // The top item in the stack is the one used for the associated expression; we make a note of the
    // earlier values in order to restore them when the current expression returns.
    private Stack contextVariableStack = new Stack();
    /**
     * Each stack is pushed when a generated method or nested scope begins and popped when it ends.
     * An unmatched push leaves a stale name visible to code compiled afterwards.
     */
    private Stack contextItemVariableStack = new Stack();
    private Stack contextPositionVariableStack = new Stack();
    private Stack contextSizeVariableStack = new Stack();
    private Stack outputterVariableStack = new Stack();
        // a stack holding the variable name of the SequenceOutputter currently in use

    private int uniqueNumberCounter = 0;

    // column position for indentation of the generated code. All lines are generated
    // with all leading spaces stripped, and then this indentColumn is applied.
    private int indentColumn = 0;

    /**
     * indent() doubles this string whenever indentColumn reaches its length, so substring(0,
     * indentColumn) in emit never runs past the end.
     */
    private String indentSpaces =
                        "                                                                         ";

    // the stream on which the generated code will be written
    private PrintWriter writer;

    private String packageName;
    private String className;

    private static final boolean SHOW_PROVENANCE = false;
    /**
     * Last source line announced by a "line" comment. It starts at -1, the value also treated as
     * unknown, so the first known line always gets a comment.
     */
    private int sourceLineNumber = -1;

    /**
     * Packages imported en bloc by the generated code; classes in these packages are referred
     * to by their short names.
     */

    private String[] knownPackages = {
            "com.welromex.deploy",
            "net.sf.saxon",
            "net.sf.saxon.expr", 
            "net.sf.saxon.event",
            "net.sf.saxon.functions",
            "net.sf.saxon.om",
            "net.sf.saxon.pattern",
            "net.sf.saxon.sort",
            "net.sf.saxon.type",
            "net.sf.saxon.value",  
            "java.util",
            "java.lang"};

    // individual classes imported by the generated code
    private String[] knownClasses = {
            "net.sf.saxon.java.JRegularExpression",
            "net.sf.saxon.regex.RegularExpression",
            "net.sf.saxon.trans.XPathException",
            "net.sf.saxon.trans.DynamicError",
            "net.sf.saxon.trans.KeyDefinition",
            "net.sf.saxon.tinytree.TinyBuilder",
            "net.sf.saxon.instruct.BlockIterator",
            "net.sf.saxon.instruct.SavedNamespaceContext",
            "net.sf.saxon.instruct.SlotManager",
            "com.welromex.extra.IndexedValue",
            "com.welromex.schema.UserAtomicType",
            "java.net.URI",
            };

    /**
     * Define whether the compiled code is to be run as a standalone application, or as a servlet
     */

    public void setServletMode(boolean servlet) {
        this.servletMode = servlet;
    }

    /**
     * Ask whether compiled code is to be run as a servlet
     */

    public boolean isInServletMode() {
        return servletMode;
    }

    /**
     * Set the name of the superclass of the class containing the compiled query or stylesheet
     */

    public void setSuperClassName(String superClass) {
        superClassName = superClass;
    }

    /**
     * Get the name of the superclass of the class containing the compiled query or stylesheet
     */

    public String getSuperClassName() {
        return superClassName;
    }

    /**
     * Get a compiler capable of handling a given Expression
     */

    public ExpressionCompiler getExpressionCompiler(Expression exp) {
        // Literals dispatch on the class of their value rather than on Literal itself; the value
        // compiler is then wrapped in a LiteralCompiler.
        ExpressionCompiler ec;
        if (exp instanceof Literal) {
            // special code to handle the case where the value is of a known type
            Value val = ((Literal)exp).getValue();
            ValueCompiler vc = ExpressionClassMapper.map(val);
            ec = new LiteralCompiler(vc);
        } else {
            ec = ExpressionClassMapper.map(exp);
        }

        // An expression class with no registered compiler stops compilation with
        // UnsupportedOperationException.
        if (ec == null) {
            throw new UnsupportedOperationException("No compiler exists for class " + exp.getClass().getName());
        }

        // write comments on the source program showing the correspondence between the original
        // query (or stylesheet) and the compiled code
        int line = exp.getLineNumber();
        // Side effect: fetching a compiler also writes a "line N" comment whenever the source line
        // changes and is known (not -1). Repeated requests for the same line write nothing more.
        if (line != sourceLineNumber  && line != -1) {
            emitComment("line " + line);
            sourceLineNumber = line;
        }

        return ec;
    }

    /**
     * Get a compiler capable of handling a given Value
     */

    public ValueCompiler getValueCompiler(Value val) {
        ValueCompiler vc = ExpressionClassMapper.map(val);

        if (vc == null) {
            throw new UnsupportedOperationException("No compiler exists for class " + val.getClass().getName());
        }

        return vc;
    }

    /**
     * Associate the compiler service with a Configuration. This is needed to provide
     * access to context information such as the type hierarchy, the configured collations,
     * the name pool, the set of implicitly available functions
     */

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    /**
     * Set the executable, containing information about functions, variables, and so on
     * used in the expression.
     */

    public void setExecutable(Executable exec) {
        this.executable = exec;
    }

    /**
     * Get the Configuration
     */

    public Configuration getConfiguration() {
        return config;
    }

    /**
     * Get the name pool being used
     */

    public NamePool getNamePool() {
        // Requires setConfiguration to have been called first; with no Configuration this throws
        // NullPointerException.
        return config.getNamePool();
    }

    /**
     * Get the type hierarchy cache
     */

    public TypeHierarchy getTypeHierarchy() {
        return config.getTypeHierarchy();
    }

    /**
     * Determine whether we're compiling XSLT code or XQuery code
     */

    public boolean isXSLT() {
        return false;
    }

    /**
     * Define the Writer to be used for emitting the Java code
     */

    public void setPrintWriter(PrintWriter w) {
        writer = w;
    }

    /**
     * Define the name of the generated class and its package
     */

    public void setClassName(String pack, String className) {
        this.packageName = pack;
        this.className = className;
    }

    /**
     * Set the URI used as the Base URI for the module (for ultimately defaulting static and dynamic
     * base URIs at run time)
     */

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    /**
     * Ask for a unique number. Used for example to make unique Java variable names
     */

    public int getUniqueNumber() {
        // Post-increment, so the first number is 0. One counter serves every generated name
        // (constant, var, collation, t, regex, desc, ac, codes), which keeps names distinct within
        // the class even across different prefixes.
        return uniqueNumberCounter++;
    }

    /**
     * Called at the start of a method (for each XPath expression, and again to declare each
     * compiled template or function
     */

    public void startMethod() {
        // Called for each generated method. Method-local registrations are dropped, and the slot
        // table is replaced rather than cleared, so a slot name from the previous method is never
        // returned.
        methodVariables.clear();
        xpathLocalVariableNames = new String[20];
    }

    /**
     * Called at the end of a method (both XSLT and XPath methods)
     */

    public void endMethod() {
    }

    /**
     * Declare a Java variable
     * @param javaClass the Class to be associated with the variable. This is always
     * the exact Class corresponding to the XPath data type; for example, it will often
     * be "IntegerValue" rather than the supertype "NumericValue"
     * @param variableName the name of the variable to be declared
     * @param initialiser (optional) a Java expression to be used in initialising the variable.
     * If present this must be syntactically complete with no trailing semi-colon.
     * @param isFinal true if the variable is to be declared final
     */

    public String declare(Class javaClass, String variableName, String initialiser, boolean isFinal) {
        // Reuse applies only to non-final declarations with an initialiser, and only when that
        // initialiser is itself the name of a variable already registered in this method.
        // methodVariables is keyed by variable name.
        if (initialiser != null && !isFinal) {
            // don't declare the local variable twice if it is needed only locally and this is
            // the second use
            JavaVariable j2 = (JavaVariable)methodVariables.get(initialiser);
            if (j2 != null) {
                // A requested name not starting with "variable" is satisfied by the existing
                // variable, unless that is final (the caller may assign to the variable): its name
                // is returned and nothing is emitted. Otherwise a "variable" name is declared anew,
                // using the existing variable's class if that class is a subclass of the requested
                // one. For example, declare(Item.class, "variable3", "x", false), with x declared
                // as IntegerValue, emits "IntegerValue variable3 = x;".
                if (!variableName.startsWith("variable")) {
                    if (!j2.isFinal) {
                        return j2.name;
                    }
                } else if (javaClass.isAssignableFrom(j2.declaredClass)) {
                    // Use the more specific class where possible, to make the generated code
                    // easier to understand. This is not very systematic!!
                    javaClass = j2.declaredClass;
                }
            }
        }

        JavaVariable j = new JavaVariable();
        j.declaredType = javaClass.getName();
        j.declaredClass = javaClass;
        j.name = variableName;
        j.body = initialiser;
        j.isStatic = false;
        j.isFinal = isFinal;
        // Registering under the new name lets cast() and isInstance() drop redundant casts for it
        // later.
        methodVariables.put(variableName, j);

        emit(
            (isFinal ? "final " : "") +
            getClassName(javaClass) + " " +
            variableName +
            (initialiser==null ? "" : (" = " + initialiser)) +
            ";");
        return variableName;
    }

    /**
     * Establish a mapping between an XPath local variable number and the name of the Java variable used to
     * implement it
     */

    public void setXPathVariableName(int slot, String name) {
        // The table grows to twice the requested slot, keeping the old names; slot 25 on a
        // 20-entry table gives 50 entries. The length is never below 20, so slot*2 always exceeds
        // slot here.
        if (slot >= xpathLocalVariableNames.length) {
            String[] table2 = new String[slot * 2];
            System.arraycopy(xpathLocalVariableNames, 0, table2, 0, xpathLocalVariableNames.length);
            xpathLocalVariableNames = table2;
        }
        xpathLocalVariableNames[slot] = name;
    }

    /**
     * Get the name of the Java variable used to represent an XPath local variable whose slot number is given
     */

    public String getXPathVariableName(int slot) {
        // Returns null for a slot never set in this method, and throws
        // ArrayIndexOutOfBoundsException for a slot beyond the table.
        return xpathLocalVariableNames[slot];
    }

    /**
     * Emit an assignation of the form x = y
     */

    public void assign(String lvalue, String rhs) {
        emit(lvalue + " = " + rhs + ";");
    }

    /**
     * Generate the text of a local variable declaration of the form "type xxx = yyy", registering
     * the variable for the current method. The declaration is returned rather than emitted.
     * @return the text of the declaration
     * @param javaClass the class of the Java object
     * @param name the preferred (XPath-like) name of the variable
     * @param value the expression that initializes the variable
     * @param isFinal true if the variable is to be declared final
     */

    public String generateLocalVariableDeclaration(Class javaClass, String name, String value, boolean isFinal) {
        // Unlike declare(), this never hands back an existing variable. It only narrows the class,
        // and only for names starting with "variable". The text is returned for the caller to
        // place; nothing is emitted.
        if (value != null) {
            // don't declare the local variable twice if it is needed only locally
            JavaVariable j2 = (JavaVariable)methodVariables.get(value);
            if (j2 != null && name.startsWith("variable") &&
                       javaClass.isAssignableFrom(j2.declaredClass)) {
                // Use the more specific class where possible, to make the generated code
                // easier to understand. This is not very systematic.
                javaClass = j2.declaredClass;
            }
        }

        JavaVariable j = new JavaVariable();
        j.declaredType = javaClass.getName();
        j.declaredClass = javaClass;
        j.name = name;
        j.body = value;
        j.isStatic = false;
        j.isFinal = isFinal;
        methodVariables.put(name, j);

        return (isFinal ? "final " : "") +
               getClassName(javaClass) + " " +
               name +
               (value==null ? "" : (" = " + value)) +
                ";";
    }

    /**
     * Register a local variable name
     */

    public void registerLocalVariable(Class javaClass, String name) {
        // Records the variable as final with no initialiser. This is for names declared by other
        // means, such as function parameters, so that cast() and isInstance() know their class.
        JavaVariable j = new JavaVariable();
        j.declaredType = javaClass.getName();
        j.declaredClass = javaClass;
        j.name = name;
        j.body = null;
        j.isStatic = false;
        j.isFinal = true;
        methodVariables.put(name, j);
    }

    /**
     * Cast an item reference into a particular Java class. For constant singletons this may reflect
     * the declared subclass of the constant. Otherwise the type determined statically is Item, but
     * the dynamic class of the object will be an instance of Value.
     */

    public String cast(String item, Class resultClass) {
        // Method locals are searched before fields, so a local shadows a field of the same name.
        // For example, cast("x", AtomicValue.class) returns "x" when x is declared IntegerValue,
        // and "((AtomicValue)x)" when x is unregistered or declared Item.
        JavaVariable j = (JavaVariable)methodVariables.get(item);
        if (j==null) {
            // may be a global parameter/variable
            j = (JavaVariable)globalVariables.get(item);
        }
        if (j==null) {
            // give up
            return "((" + getClassName(resultClass) + ")" + item + ")";
        } else if (resultClass.isAssignableFrom(j.declaredClass)) {
            return item;
        } else {
            return "((" + getClassName(resultClass) + ")" + item + ")";
        }
    }

    /**
     * Determine whether a variable - whose name must be the name of a Java local variable either
     * in the current method frame or in the static frame - is an instance of a given class.
     */

    public boolean isInstance(String item, Class resultClass) {
        // The answer rests only on the declared class; an unregistered name gives false even if
        // its run-time value would match.
        JavaVariable j = (JavaVariable)methodVariables.get(item);
        if (j==null) {
            // may be a global parameter/variable
            j = (JavaVariable)globalVariables.get(item);
        }
        if (j==null) {
            return false;
        } else if (resultClass.isAssignableFrom(j.declaredClass)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Indent the code by one level.
     */

    public void indent() {
        // One indentation level is 4 columns.
        indentColumn += 4;
        if (indentSpaces.length() <= indentColumn) {
            indentSpaces = indentSpaces + indentSpaces;
        }
    }

    /**
     * Decrease the indentation level by one level
     */

    public void outdent() {
        // A negative column means more lines closed blocks than opened them; this is treated as a
        // generator error.
        indentColumn -= 4;
        if (indentColumn < 0) {
            throw new AssertionError("Too many closing braces!");
        }
    }

    /**
     * Push the name of a Java context variable onto the context variable stack.
     */

    public void pushContextVariable(String contextVar) {
        contextVariableStack.push(contextVar);
    }

    /**
     * Pop a context variable from the context variable stack.
     */

    public void popContextVariable() {
        contextVariableStack.pop();
    }

    /**
     * Push the name of a Java context item variable (containing the context item for evaluation
     * of a contextual expression) onto the context variable stack.
     */

    public void pushContextItemVariable(String contextItemVar) {
        contextItemVariableStack.push(contextItemVar);
    }

    /**
     * Pop a context item variable from the context variable stack.
     */

    public void popContextItemVariable() {
        contextItemVariableStack.pop();
    }

    /**
      * Push the name of a Java context position variable (containing the context position for evaluation
      * of the position() expression) onto the stack.
      */

    public void pushContextPositionVariable(String name) {
        contextPositionVariableStack.push(name);
    }

    /**
      * Pop a context position variable from the context variable stack.
      */

    public void popContextPositionVariable() {
        contextPositionVariableStack.pop();
    }

    /**
      * Push the name of a Java context size variable (containing the context size for evaluation
      * of the last() expression) onto the stack.
      */

    public void pushContextSizeVariable(String name) {
        contextSizeVariableStack.push(name);
    }

    /**
      * Pop a context size variable from the context variable stack.
      */

    public void popContextSizeVariable() {
        contextSizeVariableStack.pop();
    }

    /**
     * Get the name of the current Java context variable.
     */

    public String getContextVariableName() {
        // With no context variable pushed, the generated code receives the literal text "null".
        if (contextVariableStack.isEmpty()) {
            return "null";
        } else {
            return (String)contextVariableStack.peek();
        }
    }

    /**
     * Get the name of the current Java context item variable.
     */

    public String getContextItemVariableName() {
        try {
            // On an empty stack peek() throws EmptyStackException. It is turned into
            // UnsupportedOperationException, so a context-dependent expression with no context
            // fails compilation.
            return (String)contextItemVariableStack.peek();
        } catch (Exception err) {
            throw new UnsupportedOperationException("context item used where it is undefined");
        }
    }

    /**
      * Get the name of the current Java position() variable.
      */

    public String getContextPositionVariableName() {
        try {
            return (String)contextPositionVariableStack.peek();
        } catch (Exception err) {
            throw new UnsupportedOperationException("last() used where it is undefined");
        }
    }

    /**
      * Get the name of the current Java last() variable.
      */

    public String getContextSizeVariableName() {
        try {
            return (String)contextSizeVariableStack.peek();
        } catch (Exception err) {
            throw new UnsupportedOperationException("last() used where it is undefined");
        }
    }

    /**
     * Push the name of a variable representing the current output destination
     */

    public void pushOutputterVariable(String outputterVar) {
        outputterVariableStack.push(outputterVar);
    }

    /**
     * Pop an outputter variable from the stack.
     */

    public void popOutputterVariable() {
        outputterVariableStack.pop();
    }

    /**
     * Get the name of the current outputter variable.
     */

    public String getOutputterVariableName() {
        // No conversion here: an empty stack throws EmptyStackException directly.
        return (String)outputterVariableStack.peek();
    }

    /**
     * Emit a line of text to the generated Java code
     * @param text the text to be emitted. Leading spaces will be stripped off, and the line will
     * be indented to the appropriate level. Indentation is adjusted depending on unquoted braces
     * appearing in the text.
     */

    public void emit(String text) {
        // A line that begins with "}" is outdented before it is printed, so the brace lines up
        // with the line that opened the block. The scan below skips a brace at position 0, so it
        // is not counted twice.
        if (text.startsWith("}")) {
            outdent();
        }

        // adjust the indentLevel depending on whether or not the line contains an open or
        // close brace. ("Or" because if both are present, they are likely to be part of the
        // same Java construct). However, ignore braces inside quoted strings

        boolean openBrace = false;
        boolean closeBrace = false;
        boolean quoted1 = false;
        boolean quoted2 = false;
        // Braces inside double- or single-quoted text are ignored, so a string literal such as "{"
        // does not change the indentation. For example, "} else {" outdents before printing and
        // indents after, leaving the body one level in. "new Foo() { }" sets both flags and ends
        // at the column it started from.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\"') {
                quoted1 = (quoted1 ? false : true);
            } else if (c == '\'') {
                quoted2 = (quoted2 ? false : true);
            } else if (c == '{' && !quoted1 && !quoted2) {
                openBrace = true;
            } else if (c == '}' && !quoted1 && !quoted2 && i!=0) {
                // note, it's OK to have unmatched braces (e.g. catch clauses) on the same line
                closeBrace = true;
            }
        }
        // trim() discards any leading spaces the caller supplied; the column comes only from
        // indentColumn.
        writer.println(indentSpaces.substring(0, indentColumn) + text.trim());
        if (openBrace) {
            indent();
        }
        if (closeBrace) {
            outdent();
        }
    }

    /**
     * Emit a line of text as a comment
     */

    public void emitComment(String text) {
        emit("\n" + "// " + text);
    }

    /**
     * Emit code to throw a dynamic error
     * @param message the message text
     * @param errorCode the error code
     */

    public void emitDynamicError(String message, String errorCode) {
        // Message and code go through javaEscape, so quotes and line breaks in them cannot break
        // the generated string literals.
        emit("dynamicError(" +
                javaEscape(message) + ", " +
                javaEscape(errorCode) + ", " +
                getContextVariableName() +
                ");");
    }

    /**
     * Define a fingerprint for a QName, allowing it to be referenced by name in the generated
     * Java code
     */

    public String declareNameCode(int nameCode) {
        // Registering the code makes epilogue declare and initialise the field. The returned name
        // is stable for a given code: code 1234 with local name "my-name" gives "nc1234_my_name".
        namecodes.add(nameCode);
        return allocateJavaName(nameCode);
    }

    /**
     * Define a namespace code for a namespace (the prefix/URI combination that
     * is pointed to by a namespace node)
     */

    public String declareNamespaceCode(int namespaceCode) {
        // Code 57, for example, gives "nsc57"; epilogue declares and assigns the matching field.
        namespaceCodes.add(namespaceCode);
        return "nsc" + namespaceCode;
    }

    /**
     * Allocate a viable Java variable name to represent a QName
     * @param nameCode the name code of the QName
     */

    private String allocateJavaName(int nameCode) {
        FastStringBuffer sb = new FastStringBuffer(40);
        sb.append("nc" + nameCode + "_");
        appendJavaName(nameCode, sb);
        return sb.toString();
    }

    /**
     * Suggest a name to be used as a Java variable name
     * @param nameCode the name code whose local part is used
     * @param sb the StringBuffer to which the suggested name will be appended
     */

    private void appendJavaName(int nameCode, FastStringBuffer sb) {
        String local = getNamePool().getLocalName(nameCode);
        appendJavaName(local, sb);
    }

    /**
     * Suggest a name to be used as a Java variable name
     * @param input The input string. Note that Java identifiers can contain only
     * the 7-bit ASCII range, so other characters are ignored. Hyphens and dots
     * however are translated to underscores.
     * @param sb the StringBuffer to which the suggested name will be appended
     */

    private void appendJavaName(String input, FastStringBuffer sb) {
        // Hyphen and dot become underscore. Every character from 0x7f upward is dropped, and every
        // other character is copied unchanged. Empty input appends nothing.
        for (int i=0; i<input.length(); i++) {
            char ch = input.charAt(i);
            if (ch == '-' || ch == '.') {
                ch = '_';
            }
            if (ch < 0x7f) {
                sb.append(ch);
            }
        }
    }

    /**
     * Suggest a name to be used as a Java variable name
     * @param input The input string. Hyphens and dots are translated to underscores,
     * and characters outside the 7-bit ASCII range are dropped.
     */

    public String makeValidJavaName(String input) {
        // "order.total-1", for example, gives "order_total_1".
        FastStringBuffer sb = new FastStringBuffer(input.length());
        appendJavaName(input, sb);

        return sb.toString();
    }

    /**
     * Allocate a Java variable to represent an external or captured value, or a value
     * that is shared between methods, or is to be reused.
     * @param javaClass the class to which the variable is to belong
     * @param variableName the preferred name for the variable. Null means allocate a name
     * automatically.
     * @param initialiser a Java expression to be used to initialise the variable
     * @param isStatic true to declare the variable as static
     * @param isFinal true to declare the variable as final
     * @return the name of the variable
     */

    public String emitInstanceVariable(Class javaClass, String variableName, String initialiser, boolean isStatic, boolean isFinal) {

        // Optimize expressions that evaluate to constants: in this case, we allocate a preset final static
        // variable to be reused everywhere.

        if (isStatic && isFinal && variableName == null) {
            // Pooling applies only to anonymous static final constants: the same initialiser text
            // with the same class yields one shared field. A match with a different class falls
            // through, and the new field replaces the pool entry.
            JavaVariable j2 = (JavaVariable)pooledConstants.get(initialiser);
            if (j2 != null && j2.declaredType.equals(javaClass.getName())) {
                return j2.name;
            }
            // else allocate a unique name for this constant within the compiled module
            JavaVariable j = new JavaVariable();
            j.declaredType = javaClass.getName();
            j.declaredClass = javaClass;
            j.name = "constant" + getUniqueNumber();
            j.body = initialiser;
            j.isStatic = isStatic;
            j.isFinal = isFinal;
            // Nothing is written here. The field is declared in epilogue, with its initialiser
            // inline because it is final.
            instanceLevelDeclarations.add(j);
            pooledConstants.put(initialiser, j);
            globalVariables.put(j.name, j);
            return j.name;
        } else {
            // Named or non-constant variables are never pooled, and a null name becomes "var" plus
            // a unique number. A non-final initialiser runs in initializeGlobals, or in the static
            // block if the variable is static. Registering in globalVariables lets cast() and
            // isInstance() see the field from any method.
            JavaVariable j = new JavaVariable();
            j.declaredType = javaClass.getName();
            j.declaredClass = javaClass;
            j.name = (variableName==null ? "var"+getUniqueNumber() : variableName);
            j.body = initialiser;
            j.isStatic = isStatic;
            j.isFinal = isFinal;
            instanceLevelDeclarations.add(j);
            globalVariables.put(j.name, j);
            return j.name;
        }
    }

    /**
     * Allocate a Java variable as emitInstanceVariable does, recording the dynamic error to be
     * reported if the variable is found to be null
     * @param messageIfNull the message of the error, or null
     * @param errorCodeIfNull the code of the error, or null
     * @return the name of the variable
     */

    public String emitInstanceVariable(Class javaClass, String variableName, String initialiser, boolean isStatic, boolean isFinal,
                                       String messageIfNull, String errorCodeIfNull) {
        String name = emitInstanceVariable(javaClass, variableName, initialiser, isStatic, isFinal);
        JavaVariable j = (JavaVariable)globalVariables.get(name);
        j.messageIfNull = messageIfNull;
        j.errorCodeIfNull = errorCodeIfNull;
        return name;
    }

    /**
     * Define a StructuredQName, allowing it to be referenced in the generated Java code
     * @param qName the name
     * @return the name of the Java variable holding the StructuredQName; the same name is
     * returned for every request for an equal name
     */

    public String compileStructuredQName(StructuredQName qName) {
        return emitInstanceVariable(StructuredQName.class, null,
                "new StructuredQName(" + javaEscape(qName.getPrefix()) + ", " +
                        javaEscape(qName.getNamespaceURI()) + ", " + javaEscape(qName.getLocalName()) + ")",
                true, true);
    }

    /**
     * Get the variable name used to hold a given collator
     */

    public String collationVariable(String uri) {
        // One field per collation URI. The first request allocates "collation" plus a unique
        // number, and later requests for the same URI return that name. The field is neither
        // static nor final, so epilogue assigns it in initializeGlobals.
        String varName = (String)collations.get(uri);
        if (varName == null) {
            int num = getUniqueNumber();
            varName = "collation" + num;
            collations.put(uri, varName);
            emitInstanceVariable(
                    StringCollator.class,
                    varName,
                    "config.getCollationURIResolver().resolve(" + javaEscape(uri) + ", \"\", config)", false, false);
        }
        return varName;
    }

    /**
     * Generate the prologue of the source file.
     * @param isMainModule true for a main module; library modules are not supported
     */

    public void prologue(boolean isMainModule) {

        // Output goes to System.out when no writer was set.
        if (writer==null) {
            writer = new PrintWriter(System.out);
        }

        if (isMainModule) {

            // emit the "package" and "import" declarations

            if (packageName != null && !packageName.equals("")) {
                emit("package " + packageName + ";");
                emit("");
            }

            // The same knownPackages and knownClasses arrays drive getClassName, so every short
            // class name it produces is covered by one of these imports.
            for (int i=0; i<knownPackages.length; i++) {
                emit("import " + knownPackages[i] + ".*;");
            }
            for (int i=0; i<knownClasses.length; i++) {
                emit("import " + knownClasses[i] + ";");
            }
            emit("");

            // An explicit superclass overrides the default, which depends on servlet mode.
            String superclass = superClassName;
            if (superClassName == null) {
                superclass = (servletMode ? "com.welromex.deploy.CompiledQueryServlet" : "com.welromex.deploy.CompiledUserQuery");
            }
            emit("public class " + className + " extends " + superclass + " {");
            emit("");
        } else {
            // Only main modules can be compiled.
            throw new UnsupportedOperationException("Library modules not yet supported");
        }

    }

    /**
     * Ask what kind of object is used internally to represent the value of a given global variable
     * @param var the given global variable
     * @return the Java class used to hold the value: AtomicValue, Item or ValueRepresentation
     */
    
    private Class getDeclaredClassForVariable(GlobalVariable var) {
        // With a select expression, an atomic literal gives AtomicValue, a result allowing many
        // items gives ValueRepresentation, and anything else gives Item.
        Expression select = var.getSelectExpression();
        if (select != null) {
            boolean m = Cardinality.allowsMany(select.getCardinality());
            if (select instanceof Literal && ((Literal)select).getValue() instanceof AtomicValue) {
                return AtomicValue.class;
            } else if (m) {
                return ValueRepresentation.class;
            } else {
                return Item.class;
            }
        }
        // Without a select expression, the declared type decides. No type, or one allowing many
        // items, gives ValueRepresentation; a singleton atomic type gives AtomicValue; other
        // singletons give Item. Epilogue calls this again to choose setExternalVariable's cast, so
        // both uses get the same class.
        SequenceType requiredType = var.getRequiredType();
        if (requiredType == null) {
            return ValueRepresentation.class;
        } else if (Cardinality.allowsMany(requiredType.getCardinality())) {
            return ValueRepresentation.class;
        } else if (requiredType.getPrimaryType().isAtomicType()) {
            return AtomicValue.class;
        } else {
            return Item.class;
        }
    }

    /**
     * Compile a global variable
     * @param var the given global variable or parameter
     */
    
    public void compileGlobalVariable(GlobalVariable var) {
        Expression select = var.getSelectExpression();
        // The field or accessor is named "global" plus the slot number; slot 4 gives "global4".
        // setExternalVariable and the external-variable check rebuild the same name.
        String varName = "global" + var.getSlotNumber();
        Class javaClass = getDeclaredClassForVariable(var);
        // m follows the cardinality rule of getDeclaredClassForVariable; an absent declared type
        // counts as allowing many items.
        boolean m;
        if (select != null) {
            m = Cardinality.allowsMany(select.getCardinality());
        } else {
            SequenceType requiredType = var.getRequiredType();
            if (requiredType == null) {
                m = true;
            } else {
                m = Cardinality.allowsMany(requiredType.getCardinality());
            }
        }

        // In servlet mode each variable becomes a private method that reads its slot from the
        // controller's bindery. The value is computed on the first call and stored back, so later
        // calls return the stored value.
        if (isInServletMode()) {
            numberOfGlobalVariables++;
            if (var instanceof GlobalParam) {
                externalVariables.put(var.getVariableQName().getClarkName(), var);
            }
            emitComment("");
            emitComment("declare variable " + var.getVariableQName().getDisplayName() + " at line " + var.getLineNumber());
            emitComment("");
            emit("private " + getClassName(javaClass) + " " + varName +
                        "(final XPathContext context) throws XPathException {");
            startMethod();
            pushContextVariable("context");
            pushContextItemVariable("context.getContextItem()");
            // A non-parameter variable bound to an atomic literal skips the bindery and returns
            // the constant directly.
            if (!(var instanceof GlobalParam) && select instanceof Literal && ((Literal) select).getValue() instanceof AtomicValue) {
                // Optimize expressions that evaluate to constants
                AtomicValue val = (AtomicValue)((Literal) select).getValue();
                ValueCompiler vc = getValueCompiler(val);
                emit("return " + vc.compileToItem(this, val) + ";");
            } else {
                // The bindery read needs a cast unless the declared class is ValueRepresentation.
                String extraCastRequired = (javaClass==ValueRepresentation.class
                    ? ""
                    : "(" + getClassName(javaClass) + ")");
                declare(javaClass, varName, extraCastRequired +
                    "context.getController().getBindery().getGlobalVariable(" + var.getSlotNumber() + ")", false);
                emit("if (" + varName + " == null) {");
                // An external variable with no default and no supplied value raises XPDY0002 at
                // run time.
                if (select == null) {
                    emitDynamicError("No value supplied for external variable " + var.getVariableQName().getDisplayName(), "XPDY0002");
                } else {
                    if (select instanceof Literal && ((Literal) select).getValue() instanceof AtomicValue) {
                        // Optimize expressions that evaluate to constants
                        AtomicValue val = (AtomicValue)((Literal) select).getValue();
                        ValueCompiler vc = getValueCompiler(val);
                        assign(varName, vc.compileToItem(this, val) + ";");
                    } else if (m) {
                        String initialiser = compileToIterator(select);
                        assign(varName, "SequenceExtent.makeSequenceExtent(" + initialiser + ")");
                    } else {
                        String initialiser = compileToItem(select);
                        assign(varName, initialiser);
                    }
                    // save the value in the dynamic context
                    emit("context.getController().getBindery().setGlobalVariable(" +
                            var.getSlotNumber() + ", " + varName + ");");
                }
                emit("}");
                if (select == null) {
                    emitExternalConversion(var, varName);
                }
                emit("return " + varName + ";");
            }
            popContextVariable();
            popContextItemVariable();
            endMethod();
            emit("}");

        } else {

            // In standalone mode values live in fields. An external parameter with no default gets
            // a ValueRepresentation field for setExternalVariable to fill. Every parameter, with
            // or without a default, is registered by Clark name.
            if (var instanceof GlobalParam) {
                if (select == null) {
                    // it's an external variable -- represent it by a field to be set from the outside
                    emitInstanceVariable(
                       ValueRepresentation.class,
                       varName, null, false, false);
                }
                externalVariables.put(var.getVariableQName().getClarkName(), var);
            }

            // With no select expression there is nothing to initialise.
            if (select == null) {
                return;
            }

            String initialiser;
            // An atomic literal becomes an inline initialiser expression, with no helper method.
            if (select instanceof Literal &&
                    ((Literal)select).getValue() instanceof AtomicValue) {
                // Optimize expressions that evaluate to constants: the field is initialised
                // directly from the constant value
                AtomicValue val = (AtomicValue)((Literal)select).getValue();
                ValueCompiler vc = getValueCompiler(val);
                initialiser = vc.compileToItem(this, val);

            } else {

                // Allocate a method frame for the compilation of this global variable, compile the code
                // to initialise it and save the result in a field

                emitComment("");
                emitComment("declare variable " + var.getVariableQName().getDisplayName() + " at line " + var.getLineNumber());
                emitComment("");

                // Other select expressions get a helper "initialize_global<slot>(context)". Its
                // call becomes the field initialiser, which runs in initializeGlobals because the
                // field is not final.
                emit("private " + getClassName(javaClass) + " initialize_" + varName +
                 "(final XPathContext context) throws XPathException {");
                startMethod();
                pushContextVariable("context");
                pushContextItemVariable("context.getContextItem()");

                // Results allowing many items are materialised into a SequenceExtent, so the field
                // holds a value rather than a single-use iterator.
                if (m) {
                    String e = compileToIterator(select);
                    emit("return SequenceExtent.makeSequenceExtent(" + e + ");");
                } else {
                    String e = compileToItem(select);
                    emit("return " + e + ";");
                }
                popContextVariable();
                popContextItemVariable();
                endMethod();
                emit("}");

                initialiser = "initialize_" + varName + "(context)";
            }

            emitInstanceVariable(javaClass, varName, initialiser, false, false);
        }
    }

    /**
     * Emit code that applies the function conversion rules to the value supplied for an external
     * variable declared with an atomic type, as the interpreter does: for example an untyped
     * atomic value supplied for "$n as xs:integer" becomes an integer. The code is emitted
     * where the dynamic context is in a variable named "context".
     */

    private void emitExternalConversion(GlobalVariable param, String javaVariableName) {
        SequenceType type = param.getRequiredType();
        if (type != null && type.getPrimaryType() instanceof BuiltInAtomicType) {
            Class javaClass = getDeclaredClassForVariable(param);
            String converted = "net.sf.saxon.instruct.Bindery.applyFunctionConversionRules(" + javaVariableName +
                    ", SequenceType.makeSequenceType(" + compileItemType(type.getPrimaryType()) + ", " +
                    type.getCardinality() + "), context)";
            assign(javaVariableName, javaClass == ValueRepresentation.class
                    ? converted : "(" + getClassName(javaClass) + ")Value.asItem(" + converted + ")");
        }
    }

    /*
     * Get the name of a Java class for use in the source program, avoiding a fully qualified
     * name where possible.
     */

    public String getClassName(Class c) {
        // Arrays recurse on the component type; Item[] gives "Item[]".
        if (c.isArray()) {
            return getClassName(c.getComponentType()) + "[]";
        }
        String s = c.getName();
        int lastDot = s.lastIndexOf('.');
        // A class in the default package is used as it stands.
        if (lastDot < 0) {
            return s;
        }
        // Short names are used only for packages and classes that prologue imports.
        // net.sf.saxon.value.IntegerValue gives "IntegerValue" and java.net.URI gives "URI", while
        // com.welromex.extra.PathFinder stays fully qualified.
        String pack = s.substring(0, lastDot);

        // If the class is in one of the standard packages whose classes are imported en bloc,
        // strip off the package prefix.

        for (int i=0; i<knownPackages.length; i++) {
            if (pack.equals(knownPackages[i])) {
                return s.substring(lastDot+1);
            }
        }

        // If the class is listed as an imported class, strip off the package prefix

        for (int i=0; i<knownClasses.length; i++) {
            if (s.equals(knownClasses[i])) {
                return s.substring(lastDot+1);
            }
        }

        // Otherwise use the fully qualified class name.

        return s;
    }

    /**
     * Compile a function
     */

    public void compileFunction(final XQueryFunction fn) {
        emitComment("");
        emitComment("declare function " + fn.getDisplayName() + " at line " + fn.getLineNumber());
        emitComment("");

        final UserFunction uf = fn.getUserFunction();

        String methodName = getMethodName(uf);
        int mode = getFunctionEvaluationMode(uf);
        boolean tailCalls = uf.isTailRecursive();
        String returnType = null;
        // The mode comes from getFunctionEvaluationMode: MAKE_CLOSURE returns a SequenceIterator,
        // CALL_EVALUATE_ITEM returns a single Item, and PROCESS writes to the receiver and returns nothing.
        if (mode == ExpressionTool.MAKE_CLOSURE) {            // iterate
            returnType = "SequenceIterator";
        } else if (mode == ExpressionTool.CALL_EVALUATE_ITEM) {     // evaluate
            returnType = "Item";
        } else if (mode == ExpressionTool.PROCESS) {     // process
            returnType = "void";
        }

        // Parameters are declared final unless the function is tail-recursive.
        String finalDecl = (tailCalls ? "" : "final ");

        emit("private " + returnType + " " + methodName + "(");
        // The parameter list is printed two levels in. The context line ends with "{", which adds
        // a level, so the two outdents that follow leave the body one level inside the method.
        indent();
        indent();
        startMethod();

        int numargs = fn.getNumberOfArguments();

        // Argument i is bound to XPath slot i as "param<i>", so the body's references to slots
        // 0..n-1 resolve to these parameters. The name from the stack frame map is used only
        // for the trailing comment. Every parameter line ends with a comma because the context
        // parameter always comes last, so even a zero-argument function gets a well-formed list.
        for (int i = 0; i < numargs; i++) {
            String localName = "param" + i;
            setXPathVariableName(i, localName);
            StructuredQName paramName = (StructuredQName)fn.getUserFunction().getStackFrameMap().getVariableMap().get(i);
            String explanatory = " // $" + paramName.getDisplayName();
            Class cl = getJavaClassForFunctionParameter(uf, i);

            if (cl == NodeInfo.class) {
                // Static type of argument guarantees that it will be a node
                emit(finalDecl + "NodeInfo " + localName + ", " + explanatory);
                registerLocalVariable(NodeInfo.class, localName);

            } else if (cl == AtomicValue.class) {
                // Declared type of argument is a single atomic value
                emit(finalDecl + "AtomicValue " + localName + ", " + explanatory);
                registerLocalVariable(AtomicValue.class, localName);

            } else if (cl == Item.class) {
                // Item parameters are used for other single items
                emit(finalDecl + "Item " + localName + ", " + explanatory);
                registerLocalVariable(Item.class, localName);

            } else if (cl == ValueRepresentation.class) {
                // Value parameters are used for sequences
                emit(finalDecl + "ValueRepresentation " + localName + ", " + explanatory);
                registerLocalVariable(ValueRepresentation.class, localName);
            } else {
                // getJavaClassForFunctionParameter returns one of the four classes above; a class
                // added there needs a branch here.
                throw new IllegalArgumentException();
            }
        }
        emit("    final XPathContext " + "context) throws XPathException {");

        outdent();
        outdent();

        pushContextVariable("context");

        Expression body = uf.getBody();
        // Process mode takes the receiver from the context and makes it the current outputter for
        // the body.
        if (mode == ExpressionTool.PROCESS) {
            declare(SequenceReceiver.class,
                    "out", "context.getReceiver()", true);
            pushOutputterVariable("out");
            compilePush(body);
            popOutputterVariable();

        } else if (mode == ExpressionTool.MAKE_CLOSURE) {
            String varName = compileToIterator(body);
            // No return statement is written when the body compiler yields null.
            if (varName != null) {
                emit("return " + varName + ";");
            }
        } else if (mode == ExpressionTool.CALL_EVALUATE_ITEM) {
            String varName = compileToItem(body);
            if (varName != null) {
                emit("return " + varName + ";");
            }
        } else if (mode == ExpressionTool.ITERATE_AND_MATERIALIZE) {
            String varName = compileToValueRepresentation(body);
            if (varName != null) {
                emit("return " + varName + ";");
            }
        }
        popContextVariable();
        endMethod();
        emit("}");
        emit("");

    }

    /**
     * Ask what class of object is used for a given parameter within the entry point method
     * that corresponds to the Evaluate method in a stylesheet function.
     * @param uf the user-defined function corresponding to this function definition
     * @param paramno the parameter number
     * @return the desired Class. For example, {@link net.sf.saxon.om.NodeInfo} corresponds to a
     * parameter that must be a single node, while {@link net.sf.saxon.om.ValueRepresentation} corresponds
     * to any parameter whose cardinality is not exactly one.
     */

    public Class getJavaClassForFunctionParameter(UserFunction uf, int paramno) {
        UserFunctionParameter param = uf.getParameterDefinitions()[paramno];
        ItemType type = param.getRequiredType().getPrimaryType();
        // Only exactly-one parameters get a specific class: a node gives NodeInfo, an atomic type
        // such as xs:integer gives AtomicValue, and other items give Item. Any other cardinality,
        // such as node()*, gives ValueRepresentation.
        if (param.getRequiredType().getCardinality() == StaticProperty.EXACTLY_ONE) {
            if (getTypeHierarchy().isSubType(type, AnyNodeTest.getInstance())) {
                return NodeInfo.class;
            } else if (getTypeHierarchy().isSubType(type, BuiltInAtomicType.ANY_ATOMIC)) {
                return AtomicValue.class;
            } else {
                return Item.class;
            }
        } else {
            return ValueRepresentation.class;
        }
    }

    /**
     * Get a suitable method name to represent a function
     * @param uf  the function
     */

    public String getMethodName(UserFunction uf) {
        // The name is "function" + (name code & NamePool.FP_MASK) + "_" + arity + "_" + ASCII local name.
        // For example, code 0x301234 masks to 0x1234 (4660); with two arguments and local name
        // "f-x" this gives "function4660_2_f_x". The arity keeps functions with the same name but
        // different arities apart.
        StructuredQName qn = uf.getFunctionName();
        int nameCode = getNamePool().allocate(qn.getPrefix(), qn.getNamespaceURI(), qn.getLocalName());
        FastStringBuffer sb = new FastStringBuffer(100);
        sb.append("function");
        sb.append(Integer.toString(nameCode & NamePool.FP_MASK));
        sb.append("_");
        sb.append(Integer.toString(uf.getNumberOfArguments()));
        sb.append("_");
        appendJavaName(nameCode, sb);
        return sb.toString();
    }

    /**
     * A Map reused by method getFunctionEvaluationMode() to cache results
     */

    private HashMap functionEvaluationModes = new HashMap(20);

    /**
     * Get the evaluation mode to be used for evaluating a function body in a call to the function:
     * MAKE_CLOSURE (iterate), CALL_EVALUATE_ITEM (evaluate) or PROCESS.
     * @return the preferred mode
     */

    public int getFunctionEvaluationMode(UserFunction uf) {
         // get the mode, which is determined the first time this method is called
         Integer m = (Integer)functionEvaluationModes.get(uf);
         // Results are cached per UserFunction, so the mode is computed once and the generated
         // method and all its call sites agree on the return type.
         if (m != null) return m.intValue();

         // Use process mode if the body is an instruction, creates new nodes, or calls a function
         // that uses process mode; otherwise iterate mode if the body can return several items,
         // and evaluate mode if not.

         Expression body = uf.getBody();
         int mode;
         // Process mode is chosen at once when the body is an instruction, or is a let/for
         // whose action creates nodes.
         if (body instanceof Instruction) {
             mode = ExpressionTool.PROCESS;
         } else  if (isCreativeAssignation(body)) {
             mode = ExpressionTool.PROCESS;
         } else {
             // record a provisional undecided mode so that circular calls terminate
             functionEvaluationModes.put(uf, new Integer(ExpressionTool.UNDECIDED));
             // An UNDECIDED placeholder is already cached for this function, so a call cycle that comes
             // back to it gets UNDECIDED instead of recursing forever, and a cycle alone
             // never forces process mode. For example, if f calls g and g's body is an
             // instruction, g uses PROCESS and f does as well.
             Set dependees = new HashSet(20);
             uf.gatherDirectContributingCallees(dependees);
             mode = ExpressionTool.UNDECIDED;
             for (Iterator iter = dependees.iterator(); iter.hasNext();) {
                 UserFunction f2 = (UserFunction)iter.next();
                 if (f2 == uf) {
                     // ignore recursive calls
                 } else if (getFunctionEvaluationMode(f2) == ExpressionTool.PROCESS) {
                     mode = ExpressionTool.PROCESS;
                     break;
                 }
             }
             // If no callee needs process mode, a body that may return several items gets
             // MAKE_CLOSURE (iterate); otherwise it gets CALL_EVALUATE_ITEM (evaluate).
             if (mode == ExpressionTool.UNDECIDED) {
                 if (Cardinality.allowsMany(body.getCardinality())) {
                     mode = ExpressionTool.MAKE_CLOSURE;
                 } else {
                     mode = ExpressionTool.CALL_EVALUATE_ITEM;
                 }
             }
         }
         // Overwrites the UNDECIDED placeholder with the final mode.
         functionEvaluationModes.put(uf, new Integer(mode));
         return mode;
    }

    /**
     * Determine whether an expression contains an instruction that creates new nodes. Note that
     * the result is not precise, it may simply test the type of expression.
     */

    private static boolean isCreativeAssignation(Expression exp) {
        // Nested Assignations are followed through their action only. Any other expression counts
        // as creative only when it is an Instruction whose createsNewNodes() is true.
        return ((exp instanceof Instruction && ((Instruction)exp).createsNewNodes())
                ||
                (exp instanceof Assignation && isCreativeAssignation(((Assignation)exp).getAction())));
    }

    /**
     * Compile an expression as the main expression of the query (in push mode)
     */

    public void compileMainExpression(Expression exp) {
        // The generated process() method takes its context item from the dynamic context and fixes
        // the position at 1. No context size is pushed, so last() at the outer level of the main
        // expression fails compilation.
        startMethod();
        emit("public void " + "process(" + "final XPathContext context) throws XPathException {");
        pushContextVariable("context");
        pushContextItemVariable("context.getContextItem()");
        pushContextPositionVariable("IntegerValue.PLUS_ONE");
        emit("SequenceReceiver out = context.getReceiver();");
        outputterVariableStack.push("out");
        compilePush(exp);
        emit("}");
        popContextVariable();
        popContextItemVariable();
        popContextPositionVariable();
        outputterVariableStack.pop();
        endMethod();
        emit("");
    }

    /**
     * Generate the epilogue of the source file.
     */

    public void epilogue() {
        // Key definition classes are compiled first because compiling their expressions can
        // register further name codes and instance variables, and the field declarations below
        // must include them.
        compileKeyDefinitionClasses();
        String name;

        // emit references to the static data descriptors (QNames, NamespaceCodes etc
        emit("");

        // Shared comparer returned by compileAtomicComparer for codepoint comparisons; it is
        // assigned in initializeGlobals.
        emit("GenericAtomicComparer defaultComparer;");

        IntIterator nameIterator = namecodes.iterator();
        while (nameIterator.hasNext()) {
            int fp = nameIterator.next();
            name = allocateJavaName(fp);
            emit("int " + name + ";");
        }
        IntIterator nameIterator2 = namespaceCodes.iterator();
        while (nameIterator2.hasNext()) {
            int fp = nameIterator2.next();
            name = "nsc" + fp;
            emit("int " + name + ";");
        }
        for (int i=0; i<namespaceContexts.size(); i++) {
            emit("NamespaceResolver namespaceContext" + (i+1) + ";");
        }

        for (Iterator iter = instanceLevelDeclarations.iterator(); iter.hasNext();) {
            JavaVariable j = (JavaVariable)iter.next();
            // Only final variables are initialised in their declaration. The others are assigned
            // in initializeGlobals or in the static block below.
            emit((j.isFinal ? "final " : "") +
                    (j.isStatic ? "static " : "") +
                    getClassName(j.declaredClass) + " " +
                    j.name +
                    (j.isFinal ? (" = " + j.body) : "") +
                    ";");
        }
        emit("");

        String contextArgument = (isInServletMode() ? ", Controller controller" : "");
        String scope = (isInServletMode() ? "protected" : "public");

        // Generated as an if / else-if chain over Clark names. An unknown name matches no branch
        // and is ignored, and an empty map gives an empty method. Branch order follows HashMap
        // iteration order, which is unspecified.
        emit(scope + " void setExternalVariable(String clarkName, ValueRepresentation value" + contextArgument + ") {");
        if (externalVariables.size() != 0) {
            boolean started = false;
            for (Iterator iter = externalVariables.keySet().iterator(); iter.hasNext();) {
                String qName = (String)iter.next();
                emit((started ? "} else if" : "if") + " (clarkName.equals(" + javaEscape(qName) + ")) {");
                // set its value
                if (isInServletMode()) {
                    // Servlet mode stores the value in the controller's bindery slot, which is
                    // where the generated accessor method reads it.
                    int slotNumber = ((GlobalVariable)externalVariables.get(qName)).getSlotNumber();
                    emit("controller.getBindery().setGlobalVariable(" + slotNumber + ", value);");
                } else {
                    GlobalVariable param = (GlobalVariable)externalVariables.get(qName);
                    int slotNumber = param.getSlotNumber();
                    String javaVariableName = "global" + slotNumber;
                    Class javaClass = getDeclaredClassForVariable(param);
                    // Standalone mode assigns the field, cast to the class
                    // getDeclaredClassForVariable chose for it. No cast is needed when that class
                    // is ValueRepresentation.
                    String extraCastRequired = (javaClass==ValueRepresentation.class
                                ? ""
                                : "(" + getClassName(javaClass) + ")");
                    assign(javaVariableName, extraCastRequired + "value");
                }
                started = true;
            }
            emit("}");
        }
        emit("}");
        emit("");

        // In servlet mode initializeGlobals has no context parameter, so instance initialisers
        // emitted there must not refer to context.
        String functionParam = (isInServletMode() ? "" : "XPathContext context");
        emit("public void initializeGlobals(" + functionParam + ") throws XPathException {");
        startMethod();

        // Set the names

        emit("defaultComparer = new GenericAtomicComparer(CodepointCollator.getInstance(), " +
                (isInServletMode() ? "new XPathContextMajor(null, config)" : "context") + ");");

        NamePool pool = config.getNamePool();

        // Name codes, namespace codes and namespace contexts are assigned before the instance
        // variables, because type and node-test initialisers refer to those fields.
        nameIterator = namecodes.iterator();
        while (nameIterator.hasNext()) {
            int fp = nameIterator.next();
            name = allocateJavaName(fp);
            emit(name + " = namePool.allocate(" +
                '"' + pool.getPrefix(fp) + '"' + ", " +
                '"' + pool.getURI(fp) + '"' + ", " +
                '"' + pool.getLocalName(fp) + '"' + ");");
        }

        // Initialise the namespace codes
        nameIterator2 = namespaceCodes.iterator();
        while (nameIterator2.hasNext()) {
            int fp = nameIterator2.next();
            name = "nsc" + fp;
            emit(name + " = namePool.allocateNamespaceCode(" +
                '"' + pool.getPrefixFromNamespaceCode(fp) + '"' + ", " +
                '"' + pool.getURIFromNamespaceCode(fp) + '"' + ");");
        }

        // Each context gets an int[] of its namespace-code fields and becomes
        // namespaceContext<i+1>, which matches the name compileNamespaceContext returned; the
        // third context, for example, is namespaceContext3. The array name uses a fresh unique
        // number so it cannot clash with other generated names.
        for (int i=0; i<namespaceContexts.size(); i++) {
            List context = (List)namespaceContexts.get(i);
            int num = getUniqueNumber();
            FastStringBuffer fsb = new FastStringBuffer(100);
            fsb.append("int[] codes" + num + " = {");
            for (int j=0; j<context.size(); j++) {
                if (j != 0) fsb.append(", ");
                fsb.append((String)context.get(j));
            }
            fsb.append("};");
            emit(fsb.toString());
            emit("namespaceContext" + (i+1) + " = new SavedNamespaceContext(codes" + num + ", namePool);");
        }

        // Check that external variables have been given a value

        if (!isInServletMode() && externalVariables.size() != 0) {
            boolean started = false;
            for (Iterator iter = externalVariables.keySet().iterator(); iter.hasNext();) {
                String qName = (String)iter.next();
                GlobalVariable param = (GlobalVariable)externalVariables.get(qName);
                Expression select = param.getSelectExpression();
                // Only parameters without a default are checked. Because of the else-if chain, at
                // most one missing parameter is reported.
                if (select == null) {     // parameter, not variable
                    int slotNumber = param.getSlotNumber();
                    String javaVariableName = "global" + slotNumber;
                    emit((started ? "} else if" : "if") + " (" + javaVariableName + " == null) {");
                    emitDynamicError("External variable " + qName + " has not been given a value", "XPDY0002");
                    started = true;
                }
            }
            if (started) emit("}");
            for (Iterator iter = externalVariables.values().iterator(); iter.hasNext();) {
                GlobalVariable param = (GlobalVariable)iter.next();
                if (param.getSelectExpression() == null) {
                    emitExternalConversion(param, "global" + param.getSlotNumber());
                }
            }
        }

        // Initialise the instance variables

        for (Iterator iter = instanceLevelDeclarations.iterator(); iter.hasNext();) {
            JavaVariable j = (JavaVariable)iter.next();
            // Assignments run in registration order, so a variable whose initialiser uses another
            // variable (for example a CombinedNodeTest and its component tests) must be registered
            // after it.
            if (!j.isStatic && !j.isFinal && j.body != null) {
                emit(j.name + " = " + j.body + ";");
            }
        }

        compileKeyDefinitionSetters();

        endMethod();
        emit("}");
        emit("");

        // Initialise the static variables

        int count = 0;

        for (Iterator iter = instanceLevelDeclarations.iterator(); iter.hasNext();) {
            JavaVariable j = (JavaVariable)iter.next();
            // Static non-final variables are assigned in one static block, which is opened only
            // when there is at least one such variable.
            if (j.isStatic && !j.isFinal) {
                if (count++ == 0) {
                    emit("static {");
                    startMethod();
                }
                emit(j.name + " = " + j.body + ";");
            }
        }
        if (count != 0) {
            endMethod();
            emit("}");
        }

        // In servlet mode, report the number of global variables

        if (isInServletMode()) {
            emit("");
            emit("protected int getNumberOfGlobalVariables() {");
            emit("return " + numberOfGlobalVariables + ";");
            emit("}");
        }

        // For queries only, generate a main() method so we can run the generated query from the command line

        if (!isInServletMode()) {
            emit("");
            emit("public static void main(String[] args) throws Exception {");
            emit("new " + className + "().mainCommand(args);");
            emit("}");
        }

        // Finish

        emit("}");

        emitComment("Generated by Saxon-SA at " + new DateTimeValue(new GregorianCalendar(), true).getStringValue() +
                (baseURI == null ? "" : " from " + baseURI));

        // Closing the writer ends the output; nothing can be emitted afterwards.
        writer.close();
    }

    /**
     * Compile the supplied expression to Java code that implements the expression in "push" mode, writing
     * the result to a SequenceOutputter
     * @param exp the expression to be compiled
     */

    public void compilePush(Expression exp) {
        getExpressionCompiler(exp).compilePush(this, exp);
    }

    /**
     * Compile the supplied expression to a Java expression whose effect is to create an
     * iterator over the sequence that the expression returns
     * @param exp the expression to be compiled
     * @return the name of the Java variable that is being used to hold the result as an instance of SequenceIterator
     */

    public String compileToIterator(Expression exp) {
        return getExpressionCompiler(exp).compileToIterator(this, exp);
    }

    /**
     * Compile the supplied expression to a Java block statement that iterates over the sequence of items
     * that the expression returns and performs the actions defined in the callback method
     * @param exp the expression to be compiled
     * @param callback a callback defined by the caller: this is used to generate the code required to
     * process each item
     */

    public void compileAsLoop(Expression exp, LoopAction callback) {
        getExpressionCompiler(exp).compileAsLoop(this, exp, callback);
    }

    /**
     * Compile the supplied expression to a Java expression whose effect is to create an
     * item that is the result of evaluating the expression in singleton context; or to
     * return null if it is known that this is not possible.
     * @param exp the expression to be evaluated
     * @return (a) the name of the Java variable that is being used to hold the result as an instance of
     * PromotableItem, or (b) null if the expression does not return precisely one item dynamically.
     */

    public String compileToItem(Expression exp) {
        return getExpressionCompiler(exp).compileToItem(this, exp);
    }

    /**
     * Compile the supplied expression to a Java expression whose effect is to return a
     * boolean representing the result of applying the effective boolean value rules
     * to the results of the expression
     * @param exp the expression to be evaluated
     * @return (a) the name of the Java variable that is being used to hold the result as an instance of
     * boolean
     */

    public String compileToEffectiveBooleanValue(Expression exp, ReturnAction callback) {
        return getExpressionCompiler(exp).compileToEffectiveBooleanValue(this, exp, callback);
    }

    /**
     * Compile the supplied expression to a Java expression whose effect is to create a
     * CharSequence derived from the value of the expression
     * @param exp the expression to be evaluated
     * @return (a) the name of the Java variable that is being used to hold the result as an instance of
     * CharSequence
     */

    public String compileToCharSequence(Expression exp) {
        return getExpressionCompiler(exp).compileToCharSequence(this, exp);
    }

    /**
     * Compile the supplied expression to a Java expression whose effect is to create a
     * ValueRepresentation of the value of the expression
     * @param exp the expression to be evaluated
     * @return (a) the name of the Java variable that is being used to hold the result as an instance of
     * ValueRepresentation
     */

    public String compileToValueRepresentation(Expression exp) {
        return getExpressionCompiler(exp).compileToValueRepresentation(this, exp);
    }

    /**
     * Compile an ItemType definition
     * @param it the item type to be compiled
     * @return the name of a variable containing the compiled representation, which can typically
     * be passed as an argument to the constructor for a class that implements an expression or
     * other entity relying on the ItemType definition
     */

    public String compileItemType(ItemType it) {
        if (it instanceof NodeTest) {
            return compileNodeTest((NodeTest)it);
        } else if (it instanceof BuiltInAtomicType) {
            // Built-in types map to static constants, so no field is needed.
            return getBuiltInTypeVariable(((BuiltInAtomicType)it).getFingerprint());
        } else if (it instanceof UserAtomicType) {
            int fp = ((UserAtomicType)it).getFingerprint();
            String typeCodeVar = declareNameCode(fp);
            String typeName = "type_" + allocateJavaName(fp);
            // declaredTypes ensures one field per type fingerprint, because emitInstanceVariable
            // does not look for an existing field of the same name. Fingerprint 700 with local
            // name "price", for example, gives "type_nc700_price".
            if (!declaredTypes.contains(fp)) {
                typeName = emitInstanceVariable(
                        UserAtomicType.class,
                        typeName,
                    "(UserAtomicType)config.getSchemaType(" + typeCodeVar + ")",
                    false, false);
                declaredTypes.add(fp);
            }
            return typeName;
        } else {
            throw new UnsupportedOperationException("Can't compile ItemType " + it.getClass());
        }
    }

    /**
     * Get the Java expression in the generated code that refers to a built-in type
     * @param fingerprint The fingerprint of the built-in type.
     * @return the Java expression in the generated code that yields an
     * appropriate item type
     */

    private String getBuiltInTypeVariable(int fingerprint) {
        // Listed fingerprints map to named constants, and the three list types map to
        // BuiltInListType. Any other fingerprint is looked up by number at run time through
        // BuiltInType.
        switch (fingerprint) {
            case StandardNames.XS_UNTYPED_ATOMIC:
                return "BuiltInAtomicType.UNTYPED_ATOMIC";
            case StandardNames.XS_ANY_ATOMIC_TYPE:
                return "BuiltInAtomicType.ANY_ATOMIC";
            case StandardNames.XS_YEAR_MONTH_DURATION:
                return "BuiltInAtomicType.YEAR_MONTH_DURATION";
            case StandardNames.XS_DAY_TIME_DURATION:
                return "BuiltInAtomicType.DAY_TIME_DURATION";
            case StandardNames.XS_NUMERIC:
                return "BuiltInAtomicType.NUMERIC";
            case StandardNames.XS_BASE64_BINARY:
                return "BuiltInAtomicType.BASE64_BINARY";
            case StandardNames.XS_BOOLEAN:
                return "BuiltInAtomicType.BOOLEAN";
            case StandardNames.XS_BYTE:
                return "BuiltInAtomicType.BYTE";
            case StandardNames.XS_DATE:
                return "BuiltInAtomicType.DATE";
            case StandardNames.XS_DATE_TIME:
                return "BuiltInAtomicType.DATE_TIME";
            case StandardNames.XS_DECIMAL:
                return "BuiltInAtomicType.DECIMAL";
            case StandardNames.XS_DOUBLE:
                return "BuiltInAtomicType.DOUBLE";
            case StandardNames.XS_DURATION:
                return "BuiltInAtomicType.DURATION";
            case StandardNames.XS_FLOAT:
                return "BuiltInAtomicType.FLOAT";
            case StandardNames.XS_G_DAY:
                return "BuiltInAtomicType.G_DAY";
            case StandardNames.XS_G_MONTH:
                return "BuiltInAtomicType.G_MONTH";
            case StandardNames.XS_G_MONTH_DAY:
                return "BuiltInAtomicType.G_MONTH_DAY";
            case StandardNames.XS_G_YEAR:
                return "BuiltInAtomicType.G_YEAR";
            case StandardNames.XS_G_YEAR_MONTH:
                return "BuiltInAtomicType.G_YEAR_MONTH";
            case StandardNames.XS_HEX_BINARY:
                return "BuiltInAtomicType.HEX_BINARY";
            case StandardNames.XS_INT:
                return "BuiltInAtomicType.INT";
            case StandardNames.XS_INTEGER:
                return "BuiltInAtomicType.INTEGER";
            case StandardNames.XS_LONG:
                return "BuiltInAtomicType.LONG";
            case StandardNames.XS_NEGATIVE_INTEGER:
                return "BuiltInAtomicType.NEGATIVE_INTEGER";
            case StandardNames.XS_NON_NEGATIVE_INTEGER:
                return "BuiltInAtomicType.NON_NEGATIVE_INTEGER";
            case StandardNames.XS_NON_POSITIVE_INTEGER:
                return "BuiltInAtomicType.NON_POSITIVE_INTEGER";
            case StandardNames.XS_POSITIVE_INTEGER:
                return "BuiltInAtomicType.POSITIVE_INTEGER";
            case StandardNames.XS_SHORT:
                return "BuiltInAtomicType.SHORT";
            case StandardNames.XS_STRING:
                return "BuiltInAtomicType.STRING";
            case StandardNames.XS_TIME:
                return "BuiltInAtomicType.TIME";
            case StandardNames.XS_UNSIGNED_BYTE:
                return "BuiltInAtomicType.UNSIGNED_BYTE";
            case StandardNames.XS_UNSIGNED_INT:
                return "BuiltInAtomicType.UNSIGNED_INT";
            case StandardNames.XS_UNSIGNED_LONG:
                return "BuiltInAtomicType.UNSIGNED_LONG";
            case StandardNames.XS_UNSIGNED_SHORT:
                return "BuiltInAtomicType.UNSIGNED_SHORT";
            case StandardNames.XS_NCNAME:
                return "BuiltInAtomicType.NCNAME";
            case StandardNames.XS_NAME:
                return "BuiltInAtomicType.NAME";
            case StandardNames.XS_ANY_URI:
                return "BuiltInAtomicType.ANY_URI";
            case StandardNames.XS_QNAME:
                return "BuiltInAtomicType.QNAME";
            case StandardNames.XS_NORMALIZED_STRING:
                return "BuiltInAtomicType.NORMALIZED_STRING";
            case StandardNames.XS_TOKEN:
                return "BuiltInAtomicType.TOKEN";
            case StandardNames.XS_LANGUAGE:
                return "BuiltInAtomicType.LANGUAGE";
            case StandardNames.XS_NMTOKEN:
                return "BuiltInAtomicType.NMTOKEN";
            case StandardNames.XS_ID:
                return "BuiltInAtomicType.ID";
            case StandardNames.XS_IDREF:
                return "BuiltInAtomicType.IDREF";
            case StandardNames.XS_ENTITY:
                return "BuiltInAtomicType.ENTITY";
            case StandardNames.XS_NOTATION:
                return "BuiltInAtomicType.NOTATION";

            case StandardNames.XS_IDREFS:
                return "BuiltInListType.IDREFS";
            case StandardNames.XS_ENTITIES:
                return "BuiltInListType.ENTITIES";
            case StandardNames.XS_NMTOKENS:
                return "BuiltInListType.NMTOKENS";
            default:
                return "((ItemType)BuiltInType.getSchemaType(" + fingerprint + "))";

        }
    }

    /**
     * Compile a NodeTest definition
     * @param nt the node test to be compiled
     * @return the name of a variable containing the compiled representation, which can typically
     * be passed as an argument to the constructor for a class that implements an expression or
     * other entity relying on the NodeTest definition
     */

    public String compileNodeTest(NodeTest nt) {
        // A unique number is consumed even when a singleton is returned; names stay distinct
        // either way.
        int count = getUniqueNumber();
        String testName = "t" + count;

        if (nt instanceof AnyNodeTest) {
            return "AnyNodeTest.getInstance()";
        } else if (nt instanceof AnyChildNodePattern) {
            return "AnyChildNodePattern.getInstance()";
        } else if (nt instanceof CombinedNodeTest) {
            NodeTest[] bases = ((CombinedNodeTest)nt).getComponentNodeTests();
            // Component tests are compiled first, so their fields are registered, and therefore
            // initialised, before this one.
            String b1 = compileNodeTest(bases[0]);
            String b2 = compileNodeTest(bases[1]);
            return emitInstanceVariable(
                    CombinedNodeTest.class,
                    testName,
                    "new CombinedNodeTest(" + b1 + ", " + ((CombinedNodeTest)nt).getOperator() + ", " + b2 + ")", false, false);
        } else if (nt instanceof ContentTypeTest) {
            ContentTypeTest cnt = (ContentTypeTest)nt;
            SchemaType stt0 = cnt.getSchemaType();
            if (stt0 instanceof BuiltInAtomicType) {
                String typeCodeVar = compileItemType((BuiltInAtomicType)stt0);
                int kind = cnt.getNodeKind();
                return emitInstanceVariable(
                        ContentTypeTest.class,
                        testName,
                        "new ContentTypeTest(" + kind + ", (AtomicType)" + typeCodeVar +
                        ", config)",
                        false, false);
            } else if  (stt0 instanceof AnyType) {
                // A content type of AnyType places no constraint, so it compiles to the any-node
                // test.
                return "AnyNodeTest.getInstance()";
            } else if  (stt0 instanceof AnySimpleType) {
                int kind = cnt.getNodeKind();
                return emitInstanceVariable(
                    ContentTypeTest.class,
                    testName,
                    "new ContentTypeTest(" + kind + ", " + "AnySimpleType.getInstance()" +
                    ", config)",
                    false, false);

            } else if  (stt0 instanceof Untyped) {
                int kind = cnt.getNodeKind();
                return emitInstanceVariable(
                    ContentTypeTest.class,
                    testName,
                    "new ContentTypeTest(" + kind + ", " + "Untyped.getInstance()" +
                    ", config)",
                    false, false);

            } else if (stt0 instanceof UserAtomicType) {
                // Schema in the Type(...) position of a ContentTypeTest must be atomic
                String typeCodeVar = compileItemType((UserAtomicType)stt0);
                int kind = cnt.getNodeKind();
                return emitInstanceVariable(
                    ContentTypeTest.class,
                    testName,
                    "new ContentTypeTest(" + kind + ", (AtomicType)" + typeCodeVar +
                        ", config)",
                    false, false);
            }
            // Any other schema type gets one field per fingerprint, guarded by declaredTypes as in
            // compileItemType.
            int kind = cnt.getNodeKind();
            int fp = stt0.getFingerprint();
            String ftCodeVar = declareNameCode(fp);
            String ftName = "type_" + allocateJavaName(fp);
            if (!declaredTypes.contains(fp)) {
                ftName = emitInstanceVariable(
                    SchemaType.class,
                    ftName,
                    "config.getSchemaType(" + ftCodeVar + ")", false, false);
                declaredTypes.add(fp);
            }
            return emitInstanceVariable(
                    ContentTypeTest.class,
                    testName,
                    "new ContentTypeTest(" + kind + ", " + ftName +
                    ", config)",
                    false, false);
        } else if (nt instanceof DocumentNodeTest) {
            throw new UnsupportedOperationException("document-node() test is not yet compilable");
        } else if (nt instanceof LocalNameTest) {
            emitInstanceVariable(
                    LocalNameTest.class, testName,
                    "new LocalNameTest(namePool, " + ((LocalNameTest)nt).getPrimitiveType() + ", " +
                            '"' + ((LocalNameTest)nt).getLocalName() + '"' + ")", false, false);
            return testName;
        } else if (nt instanceof NameTest) {
            // The field name joins the test name and the name-code field; for example
            // "t12_nc1234_item".
            String nc = declareNameCode(((NameTest)nt).getFingerprint());
            emitInstanceVariable(
                    NameTest.class, testName + '_' + nc,
                    "new NameTest(Type." + javaNodeKindName(((NameTest)nt).getPrimitiveType()) + ", " + nc + ", namePool)", false, false);
            return testName + '_' + nc;
        } else if (nt instanceof NamespaceTest) {
            emitInstanceVariable(
                    NamespaceTest.class, testName,
                    "new NamespaceTest(namePool, " + ((NamespaceTest)nt).getPrimitiveType() + ", " +
                                    '"' + ((NamespaceTest)nt).getNamespaceURI() + '"' + ")", false, false);
            return testName;
        } else if (nt instanceof NodeKindTest) {
            return "NodeKindTest." + javaNodeKindName(((NodeKindTest)nt).getPrimitiveType());
        } else if (nt instanceof EmptySequenceTest) {
            return "EmptySequenceTest.getInstance()";
        } else if (nt instanceof SubstitutionGroupTest) {
            throw new UnsupportedOperationException("SubstitutionGroup node test not yet compilable");
        }
        throw new UnsupportedOperationException(
                "Node test " + nt.getClass().getName() + " is not yet implemented");
    }

    /**
     * Compile a regular expression
     * @param pattern the pattern of the regular expression
     * @param flags the flags to be used with the regular expression
     * @return the name of a variable containing the compiled representation, which can typically
     * be passed as an argument to the constructor for a class that implements an expression or
     * instruction relying on the regular expression
     */

    public String compileRegularExpression(String pattern, int flags) {
        // Static final and explicitly named, so never pooled: each call adds its own field,
        // initialised where it is declared.
        String regexName = "regex" + getUniqueNumber();
        emitInstanceVariable(
            RegularExpression.class,
            regexName,
            "new JRegularExpression(" + javaEscape(pattern) + ", " + (flags) + ")",
            true,
            true);
        return regexName;
    }

    /**
     * Get the name of the node kind constant for a given node kind number
     */

    private String javaNodeKindName(int kind) {
        // Any kind not listed maps to NAMESPACE.
        switch(kind) {
            case Type.DOCUMENT:
                return "DOCUMENT";
            case Type.ELEMENT:
                return "ELEMENT";
            case Type.ATTRIBUTE:
                return "ATTRIBUTE";
            case Type.TEXT:
                return "TEXT";
            case Type.PROCESSING_INSTRUCTION:
                return "PROCESSING_INSTRUCTION";
            case Type.COMMENT:
                return "COMMENT";
            case Type.NODE:
                return "NODE";
        }
        return "NAMESPACE";
    }

    /**
     * Compile an AtomicComparer
     * @return a Java expression or variable name in the generated code that yields the comparer
     */

    public String compileAtomicComparer(AtomicComparer comparer) {
        int count = getUniqueNumber();
        if (comparer instanceof CollatingAtomicComparer) {
            CollatingAtomicComparer cac = (CollatingAtomicComparer)comparer;
            String collation = cac.getCollationURI();
            // A collating comparer resolves to the collation field from collationVariable, shared
            // by every use of the same URI.
            return collationVariable(collation);
       } else if (comparer instanceof DescendingComparer) {
            // The base comparer is compiled first; the wrapper is a final local of the current
            // method.
            String base = compileAtomicComparer(((DescendingComparer)comparer).getBaseComparer());
            String descName = "desc" + count;
            declare(
                DescendingComparer.class,
                descName, "new DescendingComparer(" + base + ")", true);
            return descName;
        } else if (comparer instanceof GenericAtomicComparer) {
            StringCollator sc = ((GenericAtomicComparer)comparer).getStringCollator();
            if (sc instanceof CodepointCollator) {
                // Only codepoint collation is supported here and for AtomicSortComparer; any other
                // collator stops compilation.
                return "defaultComparer";
            } else {
                throw new UnsupportedOperationException("Compilation of named collations not yet implemented");
            }

        } else if (comparer instanceof AtomicSortComparer) {
            StringCollator sc = ((AtomicSortComparer)comparer).getStringCollator();
            int type = ((AtomicSortComparer)comparer).getItemType();
            if (sc instanceof CodepointCollator) {
                String ac = "ac" + count;
                declare(
                    AtomicComparer.class,
                    ac,
                    "AtomicSortComparer.makeSortComparer(CodepointCollator.getInstance(), "+
                        type + ", " + getContextVariableName() + ")",
                    true);
                return ac;
            } else {
                throw new UnsupportedOperationException("Compilation of named collations not yet implemented");
            }
        } else if (comparer instanceof TextComparer) {
            TextComparer tc = (TextComparer)comparer;
            String base = compileAtomicComparer(tc.getBaseComparer());
            // Text and EmptyGreatest wrappers are built inline around their compiled base, with no
            // variable of their own.
            return "new TextComparer(" + base + ")";

        } else if (comparer instanceof EmptyGreatestComparer) {
            EmptyGreatestComparer egc = (EmptyGreatestComparer)comparer;
            String base = compileAtomicComparer(egc.getBaseComparer());
            return "new EmptyGreatestComparer(" + base + ")";

        } else if (comparer instanceof NumericComparer) {
            // The remaining stateless comparers use their singletons, except
            // CalendarValueComparer, which is built from the dynamic context.
            return "NumericComparer.getInstance()";
        } else if (comparer instanceof CalendarValueComparer) {
            return "new CalendarValueComparer(" + getContextVariableName() + ")";
        } else if (comparer instanceof CodepointCollatingComparer) {
            return "CodepointCollatingComparer.getInstance()";
        } else if (comparer instanceof ComparableAtomicValueComparer) {
            return "ComparableAtomicValueComparer.getInstance()";
        } else if (comparer instanceof DecimalSortComparer) {
            return "DecimalSortComparer.getInstance()";
        } else if (comparer instanceof DoubleSortComparer) {
            return "DoubleSortComparer.getInstance()";
        } else if (comparer instanceof EqualityComparer) {
            return "EqualityComparer.getInstance()";
        } else {
            throw new UnsupportedOperationException("Compilation of collator of type " +
                    comparer.getClass().getName() + " not yet implemented");
        }
    }

    /**
     * Compile code to represent the collator to be used for a string value.
     * @param exp the expression that returns the collation name as a string
     * @param baseURI the base URI to be used if the collation name is a relative URI
     */

    protected String compileStringCollator(Expression exp, URI baseURI) {
        // The generated code resolves the collation name against baseURI at run time, and a
        // URISyntaxException becomes dynamic error FOCH0002. The variable starts as null and is
        // not final, so the try block can assign it.
        String collationNameExp = compileToCharSequence(exp);
        String collNameVar = "new URI(\"" + baseURI + "\")" +
                                 ".resolve(new URI(" + collationNameExp + ".toString())).toString()";
        String collVar = "collation" + getUniqueNumber();
        declare(StringCollator.class,
                collVar, "null", false);
        emit("try {");
        assign(collVar, getContextVariableName() + ".getCollation(" + collNameVar + ")");
        emit("} catch (java.net.URISyntaxException err) {            ");
        emit("dynamicError(\"Invalid collation URI\", \"FOCH0002\", " + getContextVariableName() + ");");
        
        emit("}");
        return collVar;
    }
    
    ////////////////////////////////////////////////////////////
    // code to support the key() function and xsl:key element
    ////////////////////////////////////////////////////////////

    /**
    * Register a key name for which a key definition class is to be generated
    * @param keyName the name of the key
    */

    public void makeKeyDefinitionFunction(StructuredQName keyName) {
        // The set absorbs duplicate registrations of the same key name.
        keyDefinitions.add(keyName);
    }

    /**
     * Generate code to bind the key definitions
     */

    public void compileKeyDefinitionSetters() {
        if (keyDefinitions.isEmpty()) {
            return;
        }
        emit("");
        emitComment("Key definitions");
        emit("");

        // Each key gets one instance of its generated class, which serves as both match finder and
        // use expression. It is registered with the key manager under the key's name.
        for (Iterator iter = keyDefinitions.iterator(); iter.hasNext();) {
            StructuredQName kn = (StructuredQName)iter.next();
            String keyName = compileStructuredQName(kn);
            String keyName1 = "keyDef" + keyName;
            String keyName2 = "keyClass" + keyName;
            emit("KeyDefinition" + keyName + " " + keyName2 +
                    " = new KeyDefinition" + keyName + "();");
            emit("KeyDefinition " + keyName1 +
                    " = new KeyDefinition(" + keyName2 + ", " +
                    keyName2 + ", null, null);");
            emit("getExecutable().getKeyManager().addKeyDefinition(" +
                    keyName + ", " + keyName1 + ", config" +
                    ");");
        }
    }

    /**
     * Generate a class for each key definition, implementing its match pattern and use expression
     */

    public void compileKeyDefinitionClasses() {
        if (keyDefinitions.isEmpty()) {
            return;
        }
        emit("");
        emitComment("Key definitions");
        emit("");

        for (Iterator iter = keyDefinitions.iterator(); iter.hasNext();) {
            StructuredQName kn = (StructuredQName)iter.next();
            String keyName = compileStructuredQName(kn);
            List keyDefinitionList = executable.getKeyManager().getKeyDefinitionSet(kn).getKeyDefinitions();

            // Exactly one definition per key name is accepted.
            if (keyDefinitionList.size() > 1) {
                throw new UnsupportedOperationException("Cannot handle several key definitions with same name");
            } else if (keyDefinitionList.size() == 0) {
                throw new IllegalArgumentException("No key definition exists with requested name");
            }

            emit("private class KeyDefinition" + keyName + " implements PatternFinder, SequenceIterable {");
            emitComment("match pattern:");
            emit("public SequenceIterator selectNodes(final DocumentInfo nodeRoot, final XPathContext context) throws XPathException {");
            pushContextVariable("context");
            // Nodes are selected with the document root as context item, and with position and
            // size both 1.
            pushContextItemVariable("nodeRoot");
            pushContextPositionVariable("IntegerValue.PLUS_ONE");
            pushContextSizeVariable("IntegerValue.PLUS_ONE");

            KeyDefinition definition = (KeyDefinition)keyDefinitionList.get(0);

            PatternFinder pf = definition.getMatch();
            // Only PathFinder match patterns can be compiled.
            if (pf instanceof PathFinder) {
                PathFinder pe = (PathFinder)pf;
                Expression selector = pe.getSelectionExpression();
                String var = compileToIterator(selector);
                emit("return " + var + ";");
            } else {
                throw new UnsupportedOperationException("Unsupported pattern type in key definition");
            }

            popContextVariable();
            popContextItemVariable();
            popContextSizeVariable();
            popContextPositionVariable();
            emit("}");

            emit("");
            emitComment("use expression:");
            emit("public SequenceIterator iterate(final XPathContext context) throws XPathException {");
            pushContextVariable("context");
            // The use expression is evaluated with the context's current item as context item.
            declare(Item.class,
                         "contextItem", "context.getContextItem()", true);
            pushContextItemVariable("contextItem");

            String eval = compileToIterator((Expression)definition.getUse());
            emit("return " + eval + ";");

            popContextVariable();
            popContextItemVariable();
            emit("}");

            emit("}");
            emit("");

        }
    }

    ////////////////////////////////////////////////////////////
    // code to support namespace preservation
    ////////////////////////////////////////////////////////////

    /**
     * Compile a namespace context
     * @param resolver the NamespaceResolver holding details of the namespaces in scope
     * @return the name of the NamespaceResolver variable representing this context; its table
     * of namespace codes is initialized at load time.
     */

    public String compileNamespaceContext(NamespaceResolver resolver) {
        Iterator declaredPrefixes = resolver.iteratePrefixes();
        List prefixesUsed = new ArrayList(10);

        while (declaredPrefixes.hasNext()) {
            String prefix = (String)declaredPrefixes.next();
            String uri = resolver.getURIForPrefix(prefix, true);
            // Every prefix in scope becomes a namespace-code field. Each call adds a new context,
            // even for a resolver seen before.
            prefixesUsed.add(declareNamespaceCode(getNamePool().getNamespaceCode(prefix, uri)));
        }

        namespaceContexts.add(prefixesUsed);
        // size() after the add gives the 1-based number that epilogue uses for the field name.
        return "namespaceContext" + namespaceContexts.size();
    }
    
    ////////////////////////////////////////////////////////////
    // utility routines
    ////////////////////////////////////////////////////////////

    /**
     * Escape a string or CharSequence as a Java string constant (as encoded within double quotes in a Java source
     * module).
     * @param in the input string
     * @return the output string
     */

    public static String javaEscape(CharSequence in) {
        // null becomes the Java literal null rather than a quoted string.
        if (in==null) {
            return "null";
        }
        FastStringBuffer sb = new FastStringBuffer(in.length());
        sb.append("\"");
        for (int i=0; i<in.length(); i++) {
            char c = in.charAt(i);
            switch (c) {
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\"':
                    sb.append("\\\"");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                default:
                    if (c > 127) {
                        sb.append("\\u");
                        String s = Integer.toHexString((int)c);
                        while (s.length()<4) {
                            s = "0" + s;
                        }
                        sb.append(s);
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append("\"");
        return sb.toString();
    }
}
