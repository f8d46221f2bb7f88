/*
 * Compiles translate() into a generated StringValue. With a static map, the map is emitted once as
 * an instance variable, and the generated code calls Translate.translateUsingMap on the first
 * argument's string. Otherwise all three arguments are compiled and passed to Translate.translate
 * at run time.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Translate;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.sort.IntToIntHashMap;
import net.sf.saxon.sort.IntToIntMap;
import net.sf.saxon.value.StringValue;

/**
 * Compile a translate() call, especially when it's known that the second and third
 * arguments are both static, allowing a pre-compiled map to be constructed.
 */

public class TranslateCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expr) {
        Translate exp = (Translate)expr;
        IntToIntMap map = exp.getStaticMap();
        if (map != null) {
            String mapVar = generateMap(compiler, map);
            String inVar = compiler.compileToItem(exp.getArguments()[0]);
            String outVar = "trans" + compiler.getUniqueNumber();

            // A null first argument, the empty sequence, is translated as a zero-length string.
            compiler.declare(StringValue.class, outVar,
                        "StringValue.makeStringValue(Translate.translateUsingMap(" +
                        "(" + inVar + " == null ? \"\" : " + inVar + ".getStringValueCS()), " +
                        mapVar +
                        "))", true);
            return outVar;
        } else {
            // Fallback path: all three arguments are evaluated at run time and cast to StringValue
            // for Translate.translate. An empty first argument translates as a zero-length string.
            String in0Var = compiler.compileToItem(exp.getArguments()[0]);
            String in1Var = compiler.compileToItem(exp.getArguments()[1]);
            String in2Var = compiler.compileToItem(exp.getArguments()[2]);
            String outVar = "trans" + compiler.getUniqueNumber();

            compiler.declare(StringValue.class, outVar,
                        "StringValue.makeStringValue(Translate.translate(" +
                        "(" + in0Var + " == null ? StringValue.EMPTY_STRING : " + compiler.cast(in0Var, StringValue.class) + "), " +
                        compiler.cast(in1Var, StringValue.class) + ", " +
                        compiler.cast(in2Var, StringValue.class) +
                        "))", true);
            return outVar;
        }
    }

    private String generateMap(CompilerService compiler, IntToIntMap map) {
        String mapName = "translate" + compiler.getUniqueNumber();
        FastStringBuffer sb = new FastStringBuffer(1024);
        // The initialiser text starts with the constructor, which is given the map size. Each put
        // is then appended on its own line, using mapName as the receiver.
        sb.append("new IntToIntHashMap(" + map.size() + ");\n");
        for (IntIterator iter = map.keyIterator(); iter.hasNext(); ) {
            int key = iter.next();
            int val = map.get(key);
            // Entries whose key equals their value are not emitted. For entries 97->98 and 99->99,
            // only put(97, 98) is written.
            if (key != val) {
                sb.append("    " + mapName + ".put(" + key + ", " + val + ");\n");
            }
        }
        // The map is stored as an instance variable, and the generated evaluation code refers to
        // it by name.
        compiler.emitInstanceVariable(IntToIntHashMap.class, mapName, sb.toString(), true, false, null, null);
        return mapName;
    }
}
