/*
 * Stand-in for the game's native (C++) side, shared part: every shadowed `native` method records
 * its call here, in order, as "Class.method(arg, ...)" with its arguments (strings in quotes).
 * Tests and the example read the calls and clear them.
 */
package nativeside;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeCalls {

    /** One call of a native method: its "Class.method" name and its arguments. */
    public static final class Call {
        public final String name;
        public final List<Object> args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = Arrays.asList(args.clone());
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(name).append('(');
            for (int i = 0; i < args.size(); i++) {
                Object arg = args.get(i);
                text.append(i == 0 ? "" : ", ").append(arg instanceof String ? "\"" + arg + "\"" : arg);
            }
            return text.append(')').toString();
        }
    }

    private static final List<Call> CALLS = new ArrayList<>();

    private NativeCalls() {
    }

    /** Records a call, e.g. record("DCStoreKit.nativeOnFetchSuccess", info). */
    public static synchronized void record(String name, Object... args) {
        CALLS.add(new Call(name, args));
    }

    /** The recorded calls, oldest first. */
    public static synchronized List<Call> calls() {
        return new ArrayList<>(CALLS);
    }

    /** The recorded calls as "Class.method(arg, ...)" texts, oldest first. */
    public static synchronized List<String> list() {
        List<String> texts = new ArrayList<>();
        for (Call call : CALLS) texts.add(call.toString());
        return texts;
    }

    /** The texts of the recorded calls of the given methods ("Class.method"), oldest first. */
    public static synchronized List<String> list(String... names) {
        List<String> texts = new ArrayList<>();
        for (Call call : CALLS) if (Arrays.asList(names).contains(call.name)) texts.add(call.toString());
        return texts;
    }

    public static synchronized void clear() {
        CALLS.clear();
    }

    public static synchronized void print(PrintStream out) {
        for (Call call : CALLS) out.println("native " + call);
    }
}
