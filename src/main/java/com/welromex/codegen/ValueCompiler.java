package com.welromex.codegen;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * Abstract superclass for compilers of each type of atomic value
 */
public abstract class ValueCompiler {

    /**
     * Generate Java source code to compile code to push a sequence onto the current outputter
     * @param compiler  the compiler service
     * @param value     the value to be output
     */
    public void compilePush(CompilerService compiler, Value value) {
        try {
            SequenceIterator iter = value.iterate();
            AtomicValue item;
            while ((item = (AtomicValue)iter.next()) != null) {
                ValueCompiler vc = compiler.getValueCompiler(item);
                compiler.emit(compiler.getOutputterVariableName() + ".append(" + vc.compileToItem(compiler, item) + ", 0, 0);");
            }
        } catch (XPathException err) {
            throw new AssertionError("Failed to compile literal value");
        }
    }

    /**
     * Compile an expression that returns a single atomic value
     *
     * @param compiler  the compiler service
     * @param value     the value to be compiled
     * @return the name of a java variable containing the result
     */
    public String compileToItem(CompilerService compiler, AtomicValue value) {
        // The value is turned into an instance variable, so the initializer runs once per
        // generated instance and not on every evaluation.
        String initializer = toJavaExpression(value, compiler);
        // Built-in types are emitted with both flags true, and user-defined types with both flags
        // false.
        if (value.getTypeLabel().isBuiltInType()) {
            // built-in types and user-defined types are emitted with different flags
            return compiler.emitInstanceVariable(getJavaClass(value), null, initializer, true, true, null, null);
        } else {
            return compiler.emitInstanceVariable(getJavaClass(value), null, initializer, false, false, null, null);
        }
    }

    /**
     * Compile an expression to return an iterator (that returns this atomic value)
     *
     * @param compiler the CompilerService
     * @param val      the value being compiled
     * @return A string containing a Java expression
     */
    public String compileToIterator(CompilerService compiler, Value val) {
        try {
            // A single atomic value becomes a singleton iterator. Any other value is copied item
            // by item into an AtomicValue array, so a value of length 0 gives an empty
            // ArrayIterator.
            if (val instanceof AtomicValue) {
                AtomicValue av = (AtomicValue) val;
                String var = "s" + compiler.getUniqueNumber();
                compiler.declare(SequenceIterator.class, var, "SingletonIterator.makeIterator(" + toJavaExpression(av, compiler) + ")", true);
                return var;
            } else {
                // Every variable in this branch shares the number n, which keeps the array and
                // iterator names paired, for example items7 and seq7.
                int len = val.getLength();
                int n = compiler.getUniqueNumber();
                String arrayVar = "items" + n;
                compiler.emit("AtomicValue[] " + arrayVar + " = new AtomicValue[" + len + "];");
                for (int i = 0; i < len; i++) {
                    AtomicValue item = (AtomicValue)val.itemAt(i);
                    ValueCompiler vc = compiler.getValueCompiler(item);
                    compiler.emit(arrayVar + '[' + i + "] = " +
                            compiler.cast(vc.compileToItem(compiler, item), AtomicValue.class) + ';');
                }
                String iterVar = "seq" + n;
                compiler.declare(SequenceIterator.class, iterVar,
                        "new ArrayIterator(" + arrayVar + ")", true);
                return iterVar;
            }
        } catch (XPathException err) {
            throw new AssertionError("Failed to compile literal value");
        }
    }

    /**
     * Compile an expression to return a boolean result
     *
     * @param compiler the compilerService
     * @param expr     the expression to be compiled
     * @param result   the place where the result should be used
     * @return the name of the Java variable used to hold the result. This will normally
     *         be the name passed as an argument (if not null), but in some cases the Java code
     *         may introduce a different variable in which to place the result
     */

    public String compileToEffectiveBooleanValue(
            CompilerService compiler, Value expr, ReturnAction result) {
        // Subclasses that support an effective boolean value must override this method; the
        // default always throws.
        throw new UnsupportedOperationException(
                "Effective Boolean Value not defined for value type " + expr.getClass().getName()
        );
    }

    /**
     * Compile an expression to return a CharSequence
     *
     * @param compiler the CompilerService
     * @param av       the value being compiled
     * @return A string containing a Java expression
     */
    public String compileToCharSequence(CompilerService compiler, AtomicValue av) {
        // This goes through an instance variable and then calls getStringValueCS, which returns a
        // CharSequence.
        String itemVar = compileToItem(compiler, av);
        return itemVar + ".getStringValueCS()";
    }

    /**
     * Construct a Java expression to represent this value
     *
     * @param value     the value to be evaluated
     * @param service   the compiler service (in case any subsidiary objects need
     *                  to be constructed
     * @return a string containing a Java expression that evaluates to the corresponding
     *         value
     */

    public abstract String toJavaExpression(AtomicValue value, CompilerService service);

    /**
     * Get the Java class name for this value
     *
     * @param value the value
     * @return the Java class of the object used to represent the value
     */

    public Class getJavaClass(AtomicValue value) {
        return value.getClass();
    }
}
